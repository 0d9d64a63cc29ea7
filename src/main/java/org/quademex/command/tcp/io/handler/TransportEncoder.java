/*
 * Turns outgoing Transport messages into a buffer holding the command as a 4-byte int followed by
 * the raw payload bytes. Any other message passes through unchanged, so this encoder can share a
 * pipeline with handlers that already write buffers.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.io.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class TransportEncoder extends OneToOneEncoder {
	
	private static final Logger logger = LoggerFactory.getLogger(TransportEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		Transport t = (Transport) msg;
		
		logger.trace("send to client {}, transport data: {} ",channel.getRemoteAddress(), t);

		// The payload must be a byte array; any other type fails this cast.
		byte[] data = (byte[]) t.getPayload();

		int length = data.length;

		// The size hint covers the int plus the payload, so a 10-byte payload gives a 14-byte
		// buffer.
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(length + 4);
		buffer.writeInt(t.getCommand());
		buffer.writeBytes(data);
		
		if (logger.isTraceEnabled()) {
			logger.trace("transport data: {}", ChannelBuffers.hexDump(buffer));
		}

		return buffer;
	}

}
