/*
 * Runs the Flash policy socket server. The constructor supplies this package's pipeline factory
 * and names the thread group, and start and shutdown delegate to the base class's internal start
 * and stop, logging around them.
 */
package org.quademex.command.tcp.flash;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;

/**
 * flash安全策略socket server.
 *
 */
public class FlashSecurityServer extends ServerSupport {

    public FlashSecurityServer() {
        super(new ServerPipelineFactory());
        this.threadGroup = "flash-policy";
    }

    @Override
    public void start() {
        logger.info("start flash security server.");
        startInternal();
        logger.info("start flash security server success. port: {}", socketAddress);
    }

    @Override
    public void shutdown() {
        stopInternal();
        logger.info("flash security server stopped");
    }

    @Override
    protected InetSocketAddress defaultBindAddress() {
        return new InetSocketAddress(843);
    }
}
