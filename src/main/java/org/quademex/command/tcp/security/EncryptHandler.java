/*
 * Mirrors DecryptHandler on the outbound side: it encrypts the byte payload of each outgoing
 * Transport with the channel's AES key and forwards other messages untouched. The payload is
 * swapped in place on the same Transport, and both handlers share SecurityKeyHandler's cipher
 * settings.
 */
package org.quademex.command.tcp.security;

import java.security.Key;

import org.quademex.command.tcp.io.Transport;
import org.quademex.core.util.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class EncryptHandler extends OneToOneEncoder{
	
	private static final Logger logger = LoggerFactory
			.getLogger(EncryptHandler.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if( !(msg instanceof Transport) ){
			return msg;
		}
		
		Transport transport = (Transport)msg;
		// The cast requires a byte-array payload; any other payload type throws a
		// ClassCastException here.
		byte[] data = (byte[]) transport.getPayload();
		// The check avoids hex-encoding the payload unless trace output is enabled.
		if( logger.isTraceEnabled() ){
			logger.trace("encrypt send data, {}", Hex.encodeHexString(data));
		}
		data = encrypt( data, channel );
		transport.setPayload(data);
		return transport;
	}
	
	/**
	 * Fetches the key per call from the channel-scoped store filled by SecurityKeyHandler.
	 */
	public byte[] encrypt(byte[] data, Channel channel)throws Exception {
		Key key = SecurityKeyHandler.dataKey(channel);
		return SecurityKeyHandler.dataCrypto.encrypt(data, key);
	}
}
