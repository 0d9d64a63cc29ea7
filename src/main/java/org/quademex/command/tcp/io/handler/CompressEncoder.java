/*
 * Deflates each outgoing buffer with a default zlib Deflater into a new buffer, which
 * CompressDecoder reverses. Non-buffer messages pass through.
 */
package org.quademex.command.tcp.io.handler;

import java.util.zip.Deflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 压缩传输数据
 */
public class CompressEncoder extends OneToOneEncoder {
	private static final Logger logger = LoggerFactory.getLogger(CompressEncoder.class);

	private static final int bufferSize = 1024;

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		ChannelBuffer data = (ChannelBuffer) msg;
		// Rewinds so the whole buffer is compressed even if it was read before.
		data.resetReaderIndex();

		int length = data.readableBytes();

		ChannelBuffer compressed = compress(data);

		logger.trace("compress data, before {}, after {}", length, compressed.readableBytes());
		return compressed;
	}

	/**
	 * Compress the given buffer.
	 */
	private ChannelBuffer compress(ChannelBuffer uncompressed) {
		byte[] in = new byte[uncompressed.readableBytes()];
		uncompressed.readBytes(in);

		Deflater compresser = new Deflater();
		compresser.setInput(in);
		// finish marks the input complete, so deflate keeps producing output until finished turns
		// true.
		compresser.finish();

		// Output is drained in chunks of the input length capped at 1024; a 5000-byte message uses
		// 1024-byte chunks.
		int size = Math.min(in.length, bufferSize);
		ChannelBuffer result = ChannelBuffers.dynamicBuffer(size);
		byte[] out = new byte[size];

		while (!compresser.finished()) {
			int len = compresser.deflate(out);
			result.writeBytes(out, 0, len);
		}
		compresser.end();
		return result;
	}
}
