/*
 * Builds the pipeline for each HTTP connection, ending in the URI mapping handler passed to the
 * constructor. One mapping handler, one pair of idle handlers and one timer serve every
 * connection, and releaseExternalResources stops that timer. Upstream events pass through idle
 * detection, the timeout handler, the base class's execution handler, request decoding and chunk
 * aggregation before reaching the mapping handler. Responses it writes go back through the
 * encoder.
 */
package org.quademex.command.tcp.http;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * http server pipeline.
 *
 */
public class HttpServerPipelineFactory extends ThreadSupportChannelPipelineFactory implements ExternalResourceReleasable {

    private final SimpleServletMappingHandler servletMappingHandler;

    private final IdleStateHandler idleStateHandler;

    private final IdleTimeoutHandler timeoutHandler;

    private final HashedWheelTimer timer;

    public HttpServerPipelineFactory(SimpleServletMappingHandler servletMappingHandler) {
        this.servletMappingHandler = servletMappingHandler;
        this.timer = new HashedWheelTimer();
        // Uses the same 15-minute reader, writer and all-idle limits as the Flash policy pipeline.
        idleStateHandler = new IdleStateHandler(timer, 15, 15, 15, TimeUnit.MINUTES);
        timeoutHandler = new IdleTimeoutHandler();
    }

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        pipeline.addLast("idleStateHandler", idleStateHandler);
        pipeline.addLast("timeoutHandler", timeoutHandler);
        pipeline.addLast("executionHandler", getExecutionChannelHandler());
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Merges a chunked request into a single HttpRequest with its whole body, up to 1048576
        // bytes (1 MiB). The mapping handler therefore receives one complete request per call.
        pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("mappingHandler", servletMappingHandler);

        return pipeline;
    }

    public void releaseExternalResources() {
        timer.stop();
    }

    public SimpleServletMappingHandler getServletMappingHandler() {
        return servletMappingHandler;
    }
}
