/*
 * Runs the HTTP socket server with a caller-supplied pipeline factory and the "http" thread group.
 * start and shutdown delegate to the base class and log, and the default bind address is the
 * wildcard address on port 80.
 */
package org.quademex.command.tcp.http;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * http发布socket server.
 *
 */
public class HttpServer extends ServerSupport {

    public HttpServer(ChannelPipelineFactory pipelineFactory) {
        super(pipelineFactory);

        this.threadGroup = "http";
    }

    @Override
    public void start() {
        logger.info("start http server.");
        startInternal();
        logger.info("start http server success. port: {}", socketAddress);
    }

    @Override
    public void shutdown() {
        stopInternal();
        logger.info("http server stopped");
    }

    @Override
    protected InetSocketAddress defaultBindAddress() {
        return new InetSocketAddress(80);
    }
}
