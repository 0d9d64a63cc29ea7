/*
 * Builds the pipeline for each Flash policy connection: idle detection, the idle timeout handler,
 * the policy decoder, the base class's execution handler, then the policy responder. The idle
 * handlers and the timer are created once and shared by all pipelines, and
 * releaseExternalResources stops the timer thread.
 */
package org.quademex.command.tcp.flash;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * flash server pipeline.
 *
 */
public class ServerPipelineFactory extends ThreadSupportChannelPipelineFactory implements ExternalResourceReleasable {

    private final IdleStateHandler idleStateHandler;

    private final IdleTimeoutHandler timeoutHandler;

    private final HashedWheelTimer timer = new HashedWheelTimer();

    public ServerPipelineFactory() {
        // Fires idle events after 15 minutes without reads, without writes, or without either,
        // driven by the shared timer.
        idleStateHandler = new IdleStateHandler(timer, 15, 15, 15, TimeUnit.MINUTES);
        timeoutHandler = new IdleTimeoutHandler();
    }

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        pipeline.addLast("idleStateHandler", idleStateHandler);
        pipeline.addLast("timeoutHandler", timeoutHandler);

        pipeline.addLast("decoder", new FlashSecurityDecoder());
        pipeline.addLast("executionHandler", getExecutionChannelHandler());
        pipeline.addLast("handler", new FlashSecurityHandler());

        return pipeline;
    }

    public void releaseExternalResources() {
        timer.stop();
    }

}
