/*
 * Inflates each zlib-compressed frame buffer into a new buffer, and throws TooLongFrameException
 * once the output passes 1M. Non-buffer messages pass through unchanged.
 */
package org.quademex.command.tcp.io.handler;

import java.util.zip.Inflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解压缩数据
 */
public class CompressDecoder extends OneToOneDecoder {
	private static final Logger logger = LoggerFactory.getLogger(CompressDecoder.class);

	private static final int bufferSize = 1024;

	/** 解压后最大允许数据长度 */
	private static final int maxDataSize = 1048576;// 1M

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		ChannelBuffer data = (ChannelBuffer) msg;
		// Rewinds to the marked index so the whole frame is inflated even if earlier code read
		// from it.
		data.resetReaderIndex();

		int length = data.readableBytes();

		ChannelBuffer uncompressed = decompress(data);

		logger.trace("uncompress data, before {}, after {}", length, uncompressed.readableBytes());
		return uncompressed;
	}

	/**
	 * Decompress
	 */
	private ChannelBuffer decompress(ChannelBuffer compressed) throws Exception {
		byte[] in = new byte[compressed.readableBytes()];
		compressed.readBytes(in);

		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(in);

		// The chunk size is the input length capped at 1024, so a 300-byte frame inflates in
		// 300-byte steps. Empty input gives a zero-length chunk: inflate returns 0 with needsInput
		// set, and the result is an empty buffer.
		int size = Math.min(in.length, bufferSize);
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(size);
		byte[] out = new byte[size];

		try {
			while (!decompresser.finished()) {
				int len = decompresser.inflate(out);
				// 输入为空或被截断时无法继续解压
				if (len == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					break;
				}
				buffer.writeBytes(out, 0, len);
				// The size is checked after each chunk, so the buffer can exceed maxDataSize by up
				// to one chunk before the exception.
				if (buffer.readableBytes() > maxDataSize) {
					throw new TooLongFrameException("uncompressed data is larger than " + maxDataSize);
				}
			}
		} finally {
			// end releases the Inflater's native memory on success and on exception.
			decompresser.end();
		}
		return buffer;
	}
}
