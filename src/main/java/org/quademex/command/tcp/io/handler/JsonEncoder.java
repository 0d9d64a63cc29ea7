/*
 * Serializes a response payload to JSON with JsonEngine and returns its UTF-8 bytes for
 * MessageEncoder to store back in the Transport.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * JSON数据序列化
 */
@ChannelHandler.Sharable
public class JsonEncoder extends MessageEncoder {
	private JsonEngine jsonEngine;

	public JsonEncoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@Override
	protected byte[] encode(Object message, Channel channel) {
		String json = jsonEngine.writeJson(message);
		logger.trace("send json data to client {}, json: {}", channel.getRemoteAddress(), json);
		// UTF-8 matches the charset JsonDecoder reads with.
		return json.getBytes(CharsetUtil.UTF_8);
	}

}
