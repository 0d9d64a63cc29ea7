package org.quademex.command.tcp.proxy;

import com.google.common.base.Charsets;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.quademex.command.tcp.FrameworkCommands;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays bytes between one accepted client channel and one outbound connection to the remote
 * address. It holds per-connection state, so each pipeline needs its own instance.
 */
public class ProxyInboundHandler extends SimpleChannelUpstreamHandler {

	private static final Logger logger = LoggerFactory.getLogger(ProxyInboundHandler.class);

	// This lock guards the readable state of the inbound and outbound
	// channels while traffic is being relayed.
	final Object trafficLock = new Object();

	private final ClientSocketChannelFactory cf;
	private InetSocketAddress remote;

	private volatile Channel outboundChannel;

	public ProxyInboundHandler(ClientSocketChannelFactory cf, InetSocketAddress remote) {
		this.cf = cf;
		this.remote = remote;
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		// Suspend incoming traffic until connected to the remote host.
		final Channel inboundChannel = e.getChannel();
		inboundChannel.setReadable(false);
		ClientBootstrap cb = new ClientBootstrap(cf);
		cb.getPipeline().addLast("handler", new OutboundHandler(e.getChannel()));

		ChannelFuture f = cb.connect(remote);
		// channelOpen runs in the execution handler's ordered pool: waiting here holds this
		// channel's later messages until the source IP has been forwarded by the listener below.
		f.awaitUninterruptibly();

		// The future is already complete after the wait, so the listener added next runs at once.
		// outboundChannel is set before it runs.
		outboundChannel = f.getChannel();
		f.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					Object[] args = { inboundChannel.getRemoteAddress(), inboundChannel.getLocalAddress(),
							outboundChannel.getLocalAddress(), outboundChannel.getRemoteAddress() };

					logger.info("start proxy for: {} => {} => {} => {}", args);

					// The source IP frame must reach the remote before any client data, which is
					// why reading resumes only after this call.
					forwardSourceIP(inboundChannel);

					// Connection attempt succeeded and the source IP is sent first:
					// Begin to accept incoming traffic.
					inboundChannel.setReadable(true);

				} else {
					// Close the connection if the connection attempt has failed.
					inboundChannel.close();
				}
			}
		});
	}

	private void forwardSourceIP(Channel inboundChannel) {

		SocketAddress address = inboundChannel.getRemoteAddress();
		// Only IP socket addresses produce a source IP frame; other address types forward nothing.
		if (address instanceof InetSocketAddress) {
			
			String ip = ((InetSocketAddress)address).getAddress().getHostAddress();
			logger.info ("forward source IP:  {}", ip);
			ChannelBuffer sourceIp = createBuffer(ip);
			forwardInMessage(sourceIp, inboundChannel);
		} 
	}
	

	

	private ChannelBuffer createBuffer(String ip) {

		byte[] data = ip.getBytes(Charsets.UTF_8);

		int len = data.length;
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(len + 8);

		buffer.writeInt(len + 4);
		buffer.writeInt(FrameworkCommands.PROXY_SOURCE_IP);
		buffer.writeBytes(data);
		return buffer;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// No decoder precedes this handler, so messages arrive as raw buffers.
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		forwardInMessage(msg, e.getChannel());
	}

	/**
	 * This carries both client data and the source IP frame, under the same lock as the readable
	 * toggles.
	 */
	private void forwardInMessage(ChannelBuffer msg, Channel inboundChannel) {
		// Sends incoming traffic to the remote host.
		synchronized (trafficLock) {
			outboundChannel.write(msg);
			if (!outboundChannel.isWritable()) {
				// Client reads stay paused until the outbound channel reports it is writable again
				// in OutboundHandler.channelInterestChanged.
				inboundChannel.setReadable(false);
			}
			Object[] args = { msg.readableBytes(), inboundChannel.getRemoteAddress(), inboundChannel.getLocalAddress(),
					outboundChannel.getLocalAddress(), outboundChannel.getRemoteAddress() };
			logger.info("proxy data: {},  {} => {} => {} => {}", args);
		}
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// If inboundChannel is not saturated anymore, continue accepting
		// the incoming traffic from the outboundChannel.
		synchronized (trafficLock) {
			// Interest events can arrive before channelOpen has assigned outboundChannel, hence
			// the null check.
			if (e.getChannel().isWritable() && outboundChannel != null) {
				outboundChannel.setReadable(true);
			}
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		if (outboundChannel != null) {
			closeOnFlush(outboundChannel);
		}

		Object[] args = { outboundChannel.getLocalAddress(), outboundChannel.getRemoteAddress() };

		logger.info("stop proxy for {} => {}", args);

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		logger.error("ERROR", e.getCause());
		closeOnFlush(e.getChannel());
		e.getChannel().close();
		outboundChannel.close();
	}

	private class OutboundHandler extends SimpleChannelUpstreamHandler {

		private final Channel inboundChannel;

		OutboundHandler(Channel inboundChannel) {
			this.inboundChannel = inboundChannel;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			synchronized (trafficLock) {
				// Data from the remote goes to the client. Remote reads pause while the client's
				// write queue is saturated.
				inboundChannel.write(msg);

				// If inboundChannel is saturated, do not read until notified in
				// ProxyInboundHandler.channelInterestChanged().
				if (!inboundChannel.isWritable()) {
					e.getChannel().setReadable(false);
				}
			}
		}

		@Override
		public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			// If outboundChannel is not saturated anymore, continue accepting
			// the incoming traffic from the inboundChannel.
			synchronized (trafficLock) {
				if (e.getChannel().isWritable()) {
					inboundChannel.setReadable(true);
				}
			}
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

			closeOnFlush(inboundChannel);

			Object[] args = { inboundChannel.getRemoteAddress(), inboundChannel.getLocalAddress(),
					outboundChannel.getLocalAddress(), outboundChannel.getRemoteAddress() };

			logger.info("stop proxy for {} => {} => {} => {}", args);

		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			logger.error("ERROR", e.getCause());
			closeOnFlush(e.getChannel());
			e.getChannel().close();
			outboundChannel.close();
		}
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	static void closeOnFlush(Channel ch) {
		// A channel that is not connected is left as it is. Otherwise the empty write queues
		// behind pending writes, and the close follows them.
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
