/*
 * Runs the proxy under the "proxy" thread group with ordered request handling and leaves binding
 * and teardown to the parent's startInternal and stopInternal.
 */
package org.quademex.command.tcp.proxy;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;

public class ProxyServer extends ServerSupport {

	public ProxyServer(ChannelPipelineFactory pipelineFactory) {
		super(pipelineFactory);
		this.threadGroup = "proxy";
		this.orderedRequest = true;
	}

	@Override
	public void start() {
		logger.info("start proxy server.");

		startInternal();

		logger.info("start proxy server success. port {} ", socketAddress);

	}

	@Override
	public void shutdown() {

		stopInternal();

		logger.info("socket server stopped.");
	}

	@Override
	protected InetSocketAddress defaultBindAddress() {
		// Giving only a port yields the wildcard address, so the server listens on port 8888 on
		// every local interface.
		return new InetSocketAddress(8888);
	}
}
