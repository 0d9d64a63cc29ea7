/*
 * Turns a request's UTF-8 JSON bytes into an object of the command's request class through
 * JsonEngine; MessageDecoder catches its failures.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

/**
 * JSON数据反序列化。
 */
@ChannelHandler.Sharable
public class JsonDecoder extends MessageDecoder {
	private JsonEngine jsonEngine;

	public JsonDecoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@Override
	protected Object decode(byte[] data, Class type, Channel channel) {
		String json = new String(data, Charsets.UTF_8);
		logger.trace("receive json data from {}, json: {}", channel.getRemoteAddress(), json);
		// Parse errors propagate to MessageDecoder, which keeps the raw bytes.
		return jsonEngine.readObject(json, type);
	}

}
