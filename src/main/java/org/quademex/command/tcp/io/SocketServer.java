/*
 * Configures the shared server support as the socket command server, logging around its start and
 * stop.
 */
package org.quademex.command.tcp.io;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Socket指令接口服务器
 */
public class SocketServer extends ServerSupport {

	public SocketServer(ChannelPipelineFactory pipelineFactory) {
		super(pipelineFactory);
		// These inherited settings are set in the constructor so they are in place before start
		// runs startInternal.
		this.threadGroup = "socket";
		this.orderedRequest = true;
	}

	@Override
	public void start() {
		logger.info("start socket server.");
		startInternal();
		logger.info("start socket server success. port: {}", socketAddress);
	}

	@Override
	public void shutdown() {
		stopInternal();
		logger.info("socket server stopped.");
	}

	@Override
	protected InetSocketAddress defaultBindAddress() {
		// Wildcard address on port 8888.
		return new InetSocketAddress(8888);
	}

}
