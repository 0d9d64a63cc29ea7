/*
 * Upstream handler that runs each decoded Transport through the MessageDispatcher and writes the
 * same Transport back with the response as payload. It also reports connects, disconnects and
 * exceptions to ConnectionManager, which releases channels and may destroy sessions. Being
 * sharable, one instance serves all channels and keeps no per-channel state.
 */
package org.quademex.command.tcp.io.handler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.quademex.command.CommandConfig;
import org.quademex.command.CommandContext;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.Request;
import org.quademex.command.Response;
import org.quademex.command.tcp.io.ConnectionManager;
import org.quademex.command.tcp.io.Transport;
import org.quademex.command.tcp.proxy.SourceIPBindHandler;
import org.quademex.core.util.ClassUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP指令请求入口处理器
 */
@ChannelHandler.Sharable
public class CommandExecutionHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(CommandExecutionHandler.class);

	private MessageDispatcher dispatcher;

	private ConnectionManager connManager;

	public CommandExecutionHandler() {
		dispatcher = MessageDispatcher.getInstance();
		connManager = ConnectionManager.getInstance();
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		Object msg = e.getMessage();

		if (msg instanceof Transport) {

			Channel channel = e.getChannel();
			Transport transport = (Transport) msg;
			// service replaces the payload in place, so the Transport written below carries the
			// response.
			service(transport, channel);

			// The channel can close while dispatch runs; the write is then skipped.
			if (channel.isOpen()) {
				channel.write(transport);
			} else {
				logger.warn("channel closed, write skip. {}", channel.getRemoteAddress());
			}

		} else {
			logger.error("unsuport message for command process. {} ", msg);
		}
	}

	/**
	 * 提供默认请求入口服务。如果有扩展需求可以直接继承。
	 */
	public void service(Transport transport, Channel channel) throws Exception {
		CommandConfig cfg = transport.getCfg();
		Response response = null;
		try {
			String namespace = cfg.getNamespace();
			String method = cfg.getCommand();
			// If deserialization failed upstream, the payload is still byte[], so this cast throws
			// and the catch below builds an error response.
			Request request = (Request) transport.getPayload();

			CommandContext ctx = initializeContext(channel);
			// The context is set before dispatch and cleared in finally, even when dispatch
			// throws.
			CommandContext.setContext(ctx);

			response = dispatcher.service(namespace, method, request);

		} catch (Exception e) {
			logger.error("service error!", e);
			// Any failure yields a new instance of the command's configured response class with
			// code 1.
			response = ClassUtils.newInstance(cfg.getResponseClass());
			response.setCode(1);
		} finally {
			CommandContext.setContext(null);
		}
		transport.setPayload(response);
	}

	/**
	 * 请求上下文环境，每个请求都独立提供
	 */
	protected CommandContext initializeContext(Channel channel) {
		// A new map per request keeps context data from leaking between requests.
		Map<String, Object> ctx = new HashMap<String, Object>();
		SocketAddress address = channel.getRemoteAddress();
		if (address instanceof InetSocketAddress) {
			String ip = ((InetSocketAddress) address).getAddress().getHostAddress();
			ctx.put("org.quademex.command.CommandContext.RemoteAddress", ip);
		}
		// 经代理连接时使用代理转发的客户端IP
		String sourceIP = SourceIPBindHandler.sourceIP(channel);
		// A proxy-forwarded client IP overrides the socket peer address under the same key.
		if (sourceIP != null) {
			ctx.put("org.quademex.command.CommandContext.RemoteAddress", sourceIP);
		}
		return new CommandContext(ctx);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		// The channel stays registered as unassigned until sessionCreated binds it.
		connManager.addChannel(channel);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		connManager.closeChannel(channel, "channelDisconnected");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		logger.error("Unexpected exception occured.", e.getCause());
		Channel channel = e.getChannel();
		// The later channelDisconnected for this channel calls closeChannel again, but the mapping
		// is gone by then, so the session is not destroyed twice.
		connManager.closeChannel(channel, "Unexpected exception occured.");
	}

}
