/*
 * Base for decoders that replace a Transport's byte[] payload with an object of the command's
 * request class, leaving other messages alone. Subclasses supply only the step from bytes to
 * object.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.io.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体反序列化
 */
public abstract class MessageDecoder extends OneToOneDecoder {
	/**
	 * The logger is named after this base class, so subclass logs appear under it.
	 */
	protected final Logger logger = LoggerFactory.getLogger(MessageDecoder.class);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		try {
			Transport transport = (Transport) msg;
			byte[] data = (byte[]) transport.getPayload();
			Class requestType = transport.getCfg().getRequestClass();
			Object request = decode(data, requestType, channel);
			transport.setPayload(request);
			return transport;
		} catch (Exception e) {
			// After logging, the Transport is forwarded with its byte[] payload unchanged;
			// CommandExecutionHandler.service then fails its cast to Request and answers with code
			// 1.
			logger.error("Can not de-serialize the message.", e);
		}
		// 反序列化失败时，返回原始对象。
		return msg;
	}

	/**
	 * 反序列化对象数据
	 * 
	 * @param data
	 *            原始数据
	 * @param type
	 *            目标类型
	 * @param channel
	 *            通信连接
	 */
	protected abstract Object decode(byte[] data, Class type, Channel channel);

}
