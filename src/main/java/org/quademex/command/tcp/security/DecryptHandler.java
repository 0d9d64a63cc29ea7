/*
 * Decrypts the byte payload of each inbound Transport with the AES key that SecurityKeyHandler
 * stored for the channel, and passes any other message through unchanged. The payload is replaced
 * in place and the same Transport object is returned. The handler keeps no per-channel state of
 * its own, since the key is looked up per channel, so one instance can be shared.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.io.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class DecryptHandler extends OneToOneDecoder {
	
	private static final Logger logger = LoggerFactory
			.getLogger(DecryptHandler.class);
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		
		if( !(msg instanceof Transport) ){
			return msg;
		}
		
		Transport transport = (Transport)msg;
		// The payload must already be a byte array at this point; any other type fails here with a
		// ClassCastException.
		byte[] data = (byte[]) transport.getPayload();
		// The guard skips the hex encoding of the whole payload when trace logging is off.
		if( logger.isTraceEnabled() ){
			logger.trace("decrypt received data, {}", Hex.encodeHexString(data));
		}
		data = decrypt( data, channel );
		transport.setPayload(data);
		return transport;
	}
	
	/**
	 * Looks up the channel's key on every call, so messages are decrypted with whatever key the
	 * latest key exchange on that channel stored.
	 */
	public byte[] decrypt(byte[] data, Channel channel)throws Exception {
		Key key = SecurityKeyHandler.dataKey(channel);
		return SecurityKeyHandler.dataCrypto.decrypt(data, key);
	}
}
