/*
 * Builds the server-side pipeline for each accepted proxy connection: idle detection first, then
 * the parent factory's execution handler, then a fresh ProxyInboundHandler that connects to the
 * fixed remote address. The constructor creates the resources every pipeline shares, one client
 * socket factory and one timer, and releaseExternalResources frees both.
 */
package org.quademex.command.tcp.proxy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.jboss.netty.util.HashedWheelTimer;

public class ProxyPipelineFactory extends ThreadSupportChannelPipelineFactory implements ExternalResourceReleasable {

	private ClientSocketChannelFactory cf;

	private InetSocketAddress remote;

	private final IdleStateHandler idleStateHandler;

	private final IdleTimeoutHandler timeoutHandler;

	private final HashedWheelTimer timer;

	public ProxyPipelineFactory(InetSocketAddress remote) {
		this.remote = remote;

		ThreadFactory threadFactory =
				new ThreadFactoryBuilder().setNameFormat("proxy-%d").build();
		// One cached pool serves as both the boss and the worker executor for the outgoing client
		// connections.
		Executor executor = Executors.newCachedThreadPool(threadFactory);

		cf = new NioClientSocketChannelFactory(executor, executor);

		timer = new HashedWheelTimer();

		// Reader, writer and all-idle timeouts of 15 minutes each
		idleStateHandler = new IdleStateHandler(timer, 15, 15, 15, TimeUnit.MINUTES);
		timeoutHandler = new IdleTimeoutHandler();

	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {

		ChannelPipeline pipeline = Channels.pipeline();

		pipeline.addLast("idleStateHandler", idleStateHandler);
		pipeline.addLast("timeoutHandler", timeoutHandler);

		// Handlers after this one run on the execution pool, so the blocking connect wait in
		// ProxyInboundHandler.channelOpen does not hold an I/O thread.
		pipeline.addLast("executionHandler", getExecutionChannelHandler());
		// A new instance is created for each channel because it keeps that connection's outbound
		// channel and traffic lock.
		pipeline.addLast("proxyHandler", new ProxyInboundHandler(cf, remote));
		return pipeline;
	}

	/**
	 * Call this only after the server has stopped, because it shuts down the client factory and
	 * timer that every live pipeline uses.
	 */
	public void releaseExternalResources() {
		cf.releaseExternalResources();
		timer.stop();
	}
}
