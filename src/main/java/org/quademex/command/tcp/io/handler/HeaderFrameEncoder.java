/*
 * Prefixes each outgoing buffer with its 4-byte length, the format HeaderFrameDecoder reads; other
 * messages pass through.
 */
package org.quademex.command.tcp.io.handler;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据Header解决TCP粘包拆包问题
 */
public class HeaderFrameEncoder extends OneToOneEncoder {
	private static final Logger logger = LoggerFactory.getLogger(HeaderFrameEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		ChannelBuffer data = (ChannelBuffer) msg;
		data.resetReaderIndex();

		int length = data.readableBytes();
		// Sized for the body plus the 4-byte prefix.
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(length + 4);

		// A 300-byte payload becomes 304 bytes starting with 0x0000012C.
		buffer.writeInt(length);
		buffer.writeBytes(data);

		if (logger.isTraceEnabled()) {
			// writeBytes advanced the reader index to the end, so it is rewound for the hex dump.
			data.resetReaderIndex();
			logger.trace("send data to client {}, lenth {}, data: {}",
					new Object[] { channel.getRemoteAddress(), length, ChannelBuffers.hexDump(data) });
		}
		return buffer;
	}

}
