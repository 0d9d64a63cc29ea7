/*
 * Base for encoders that replace a Transport's payload object with serialized bytes on the same
 * Transport; subclasses supply the serialization.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.io.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体序列化
 */
public abstract class MessageEncoder extends OneToOneEncoder {
	/**
	 * The logger is named after the base class for all subclasses.
	 */
	protected final Logger logger = LoggerFactory.getLogger(MessageEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		try {
			Transport transport = (Transport) msg;
			Object message = transport.getPayload();
			byte[] data = encode(message, channel);
			transport.setPayload(data);
			return transport;
		} catch (Exception e) {
			logger.error("Cannot serialize object", e);
			// Unlike MessageDecoder, failures are rethrown, so the write fails instead of sending
			// the unserialized object.
			throw e;
		}
	}

	/**
	 * 序列化对象数据
	 * 
	 * @param msg
	 *            待序列化对象
	 * @param channel
	 *            通信连接
	 */
	protected abstract byte[] encode(Object msg, Channel channel);
}
