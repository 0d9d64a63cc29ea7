/*
 * Reads the 4-byte command code at the front of a frame, looks up its CommandConfig, and wraps the
 * code, the remaining bytes and the config in a Transport. Frames with unknown codes are dropped.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.CommandConfig;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.tcp.io.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取指令代码，并包装出Transport对象。
 */
@ChannelHandler.Sharable
public class TransportDecoder extends OneToOneDecoder {
	private static final Logger logger = LoggerFactory.getLogger(TransportDecoder.class);

	private final MessageDispatcher dispatcher;

	public TransportDecoder() {
		this.dispatcher = MessageDispatcher.getInstance();
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		ChannelBuffer buffer = (ChannelBuffer) msg;

		int command = buffer.readInt();

		CommandConfig cfg = dispatcher.findCommandCfg(command);
		if (null == cfg) {
			logger.error("unknown command. {}, remote address {}", command, channel.getRemoteAddress());
			// A null from a OneToOneDecoder forwards nothing, so the frame is discarded while the
			// channel stays open.
			return null;
		}

		int index = buffer.readerIndex();
		int length = buffer.readableBytes();
		byte[] data = new byte[length];
		// getBytes copies without moving the reader index; a 24-byte frame gives the command from
		// its first 4 bytes and a 20-byte payload.
		buffer.getBytes(index, data);

		Transport transport = new Transport(command, data, cfg);
		logger.trace("receive from client {}, transport data: {}", channel.getRemoteAddress(), transport);

		return transport;
	}
}
