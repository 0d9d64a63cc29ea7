/*
 * Splits the inbound byte stream into frames, each a 4-byte big-endian length followed by that
 * many bytes, and returns the body without the prefix. A length above maxDataSize is not treated
 * as a frame: an HTTP GET gets a status reply, a Flash policy request gets the policy, and
 * anything else closes the channel. Returning null leaves the bytes in FrameDecoder's cumulation
 * until more arrive.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;

import org.quademex.command.tcp.flash.FlashSecurityUtils;
import org.quademex.command.tcp.io.ConnectionManager;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据Header解决TCP粘包拆包问题
 */
public class HeaderFrameDecoder extends FrameDecoder {
	private static final Logger logger = LoggerFactory.getLogger(HeaderFrameDecoder.class);

	/** 检查请求(GET) */
	private static final int CheckStatusHeader = ChannelBuffers.copiedBuffer("GET ", Charsets.UTF_8).readInt();

	/** 最大允许数据长度 */
	private static int maxDataSize = 10240;// 10K

	/** 连接管理器 */
	private static final ConnectionManager connManager = ConnectionManager.getInstance();

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {

		if (buffer.readableBytes() < 4) {
			return null;
		}

		// The mark lets the length be unread when the frame is not complete yet.
		buffer.markReaderIndex();

		int length = buffer.readInt();

		if (length > maxDataSize) {
			// 非法连接
			buffer.resetReaderIndex();
			if (length == CheckStatusHeader) {
				// 检查服务器状态
				ChannelBuffer data = buffer.readBytes(buffer.readableBytes());
				logger.debug("check status: {}, {}", data.toString(Charsets.UTF_8), channel.getRemoteAddress());
				channel.write(ChannelBuffers.copiedBuffer("200", Charsets.UTF_8)).addListener(ChannelFutureListener.CLOSE);
				return null;
			}

			// 发送安全沙箱协议
			if (FlashSecurityUtils.isPolicyRequest(buffer)) {
				logger.debug("send flash policy to client. {}", channel.getRemoteAddress());
				// A copy is written so the shared static buffer's indexes stay untouched.
				channel.write(FlashSecurityUtils.responseBuffer.copy()).addListener(ChannelFutureListener.CLOSE);
				return null;
			}

			ChannelBuffer data = buffer.readBytes(buffer.readableBytes());
			logger.warn("data size is too large {}, content: {}, . client {}",
					new Object[] { length, data.toString(Charsets.UTF_8), channel.getRemoteAddress() });
			connManager.closeChannel(channel, "data size is too large");
			return null;
		}

		// For example, a prefix of 16 with only 10 bytes behind it waits; with 20 bytes, 16 are
		// returned and 4 stay for the next call.
		if (buffer.readableBytes() < length) {
			buffer.resetReaderIndex();
			// wait to receive more data
			return null;
		}

		ChannelBuffer frame = buffer.readBytes(length);
		if (logger.isTraceEnabled()) {
			logger.trace("received data from client {}, data length {} data: {}",
					new Object[] { channel.getRemoteAddress(), length, ChannelBuffers.hexDump(frame) });
		}
		return frame;
	}

	/**
	 * 最大传输数据长度，默认10k。
	 * 
	 * @param maxDataSize
	 *            最大传输数据长度
	 */
	public static void setMaxDataSize(int maxDataSize) {
		// The field is static, so this changes the limit for every decoder instance.
		HeaderFrameDecoder.maxDataSize = maxDataSize;
	}
}
