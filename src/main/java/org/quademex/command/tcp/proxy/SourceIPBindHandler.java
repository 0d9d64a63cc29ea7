/*
 * Removes the source-IP notice that a proxy sends ahead of regular traffic. When a buffer's first
 * int equals PROXY_SOURCE_IP, the rest of the buffer is stored per channel as UTF-8 text, and
 * sourceIP returns it later. Other buffers pass on.
 */
package org.quademex.command.tcp.proxy;

import org.quademex.command.tcp.FrameworkCommands;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class SourceIPBindHandler extends OneToOneDecoder {
	
	private static final Logger logger = LoggerFactory.getLogger(SourceIPBindHandler.class);
	
	/**
	 * The true flag removes the entry when the channel closes; before a notice arrives, sourceIP
	 * returns null.
	 */
	private static final ChannelLocal<String> local = new ChannelLocal<String>(true);
	
	public static String sourceIP(Channel channel) {
		return local.get(channel);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}
		ChannelBuffer buffer = (ChannelBuffer) msg;

		int command = buffer.readInt();
		if (command == FrameworkCommands.PROXY_SOURCE_IP) {
			extractSourceIP(channel, buffer);
			return null;
		} else {
			// Rewinds to the marked reader index so that handlers further along read the command
			// int again.
			buffer.resetReaderIndex();
			return msg;
		}
	}

	private void extractSourceIP(Channel channel, ChannelBuffer buffer) {
		int index = buffer.readerIndex();
		int length = buffer.readableBytes();
		String ip = buffer.toString(index, length, CharsetUtil.UTF_8);

		local.set(channel, ip);
		logger.info ("extract source IP: {}" ,ip );

	}

}
