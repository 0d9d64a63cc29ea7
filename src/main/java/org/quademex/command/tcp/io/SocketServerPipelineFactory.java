/*
 * Builds the Netty pipeline for each socket command connection, layering handlers from framing
 * through optional compression and encryption, then transport decoding and the message codec, down
 * to command execution. Upstream data passes handlers in the order they are added and downstream
 * writes pass them in reverse, so each encoder sits at the same layer as its decoder. Handlers
 * held in fields are single instances shared by every pipeline, while the frame and compression
 * codecs are created anew per connection. compress and encrypt are read on each getPipeline call,
 * so set them before the server accepts connections.
 */
package org.quademex.command.tcp.io;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.CommandExecutionHandler;
import org.quademex.command.tcp.io.handler.CompressDecoder;
import org.quademex.command.tcp.io.handler.CompressEncoder;
import org.quademex.command.tcp.io.handler.HeaderFrameDecoder;
import org.quademex.command.tcp.io.handler.HeaderFrameEncoder;
import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.io.handler.MessageDecoder;
import org.quademex.command.tcp.io.handler.MessageEncoder;
import org.quademex.command.tcp.io.handler.TransportDecoder;
import org.quademex.command.tcp.io.handler.TransportEncoder;
import org.quademex.command.tcp.proxy.SourceIPBindHandler;
import org.quademex.command.tcp.security.DecryptHandler;
import org.quademex.command.tcp.security.EncryptHandler;
import org.quademex.command.tcp.security.SecurityKeyHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * Socket指令服务器pipeline
 */
public class SocketServerPipelineFactory extends ThreadSupportChannelPipelineFactory implements ExternalResourceReleasable {

	private final MessageDecoder messageDecoder;

	private final MessageEncoder messageEncoder;

	/**
	 * One IdleStateHandler and its HashedWheelTimer serve all connections; the timer runs its own
	 * thread, which releaseExternalResources stops.
	 */
	private final IdleStateHandler idleStateHandler;

	private final IdleTimeoutHandler timeoutHandler;

	private final HashedWheelTimer timer;

	private final SourceIPBindHandler sourceIPBindHandler = new SourceIPBindHandler();

	private final SecurityKeyHandler securityKeyHandler = new SecurityKeyHandler();

	private final TransportDecoder transportDecoder = new TransportDecoder();

	private final TransportEncoder transportEncoder = new TransportEncoder();

	private final DecryptHandler decryptHandler = new DecryptHandler();

	private final EncryptHandler encryptHandler = new EncryptHandler();

	private final CommandExecutionHandler commandHandler = new CommandExecutionHandler();

	/**
	 * Read when each pipeline is created, so a change affects only connections opened later.
	 */
	private boolean compress;

	private boolean encrypt;

	public SocketServerPipelineFactory(MessageDecoder messageDecoder, MessageEncoder messageEncoder) {
		this.messageDecoder = messageDecoder;
		this.messageEncoder = messageEncoder;
		this.timer = new HashedWheelTimer();
		// Reader, writer and all-idle timeouts are each 15 minutes; MainTest checks the all-idle
		// value and that an ALL_IDLE event closes the connection.
		idleStateHandler = new IdleStateHandler(timer, 15, 15, 15, TimeUnit.MINUTES);
		timeoutHandler = new IdleTimeoutHandler();
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();

		pipeline.addLast("idleStateHandler", idleStateHandler);
		pipeline.addLast("timeoutHandler", timeoutHandler);

		// Created per connection, unlike the shared handlers in fields. MainTest shows a frame
		// split across two writes is reassembled, and two frames arriving in one read are
		// separated.
		pipeline.addLast("frameDecoder", new HeaderFrameDecoder());
		pipeline.addLast("frameEncoder", new HeaderFrameEncoder());
		// 代理发来的源IP未压缩
		pipeline.addLast("sourceIPHandler", sourceIPBindHandler);
		if (compress) {
			pipeline.addLast("compressDecoder", new CompressDecoder());
			pipeline.addLast("compressEncoder", new CompressEncoder());
		}
		if (encrypt) {
			// The security key handler is added before the transport codec, and the
			// decrypt/encrypt pair after it. Both are present only when encrypt is true, and their
			// upstream order follows the order they are added.
			pipeline.addLast("securityKeyHandler", securityKeyHandler);
		}
		pipeline.addLast("transportDecoder", transportDecoder);
		pipeline.addLast("transportEncoder", transportEncoder);
		if (encrypt) {
			pipeline.addLast("decryptHandler", decryptHandler);
			pipeline.addLast("encryptHandler", encryptHandler);
		}
		// These are the constructor's codec instances, JSON or XML as Main chooses, shared by
		// every connection.
		pipeline.addLast("messageDecoder", messageDecoder);
		pipeline.addLast("messageEncoder", messageEncoder);

		// Added after all decoding, so commandHandler, the last upstream handler, receives decoded
		// messages through the handler the base class supplies. MainTest sees the socket server's
		// completed-task count rise after an echo.
		pipeline.addLast("executionHandler", getExecutionChannelHandler());
		pipeline.addLast("commandHandler", commandHandler);
		return pipeline;
	}

	/**
	 * Stops the shared idle timer; after this, idle events no longer fire for any pipeline made by
	 * this factory.
	 */
	public void releaseExternalResources() {
		timer.stop();
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}
}
