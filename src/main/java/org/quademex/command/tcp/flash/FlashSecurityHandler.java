/*
 * Answers each message that reaches it on a Flash policy connection by writing a fixed policy
 * response and closing the channel once that write completes. Any error is logged and the channel
 * is closed.
 */
package org.quademex.command.tcp.flash;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * flash安全策略应答handler.
 *
 */
public class FlashSecurityHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = LoggerFactory.getLogger(FlashSecurityHandler.class);

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
        throws Exception {
        Channel channel = e.getChannel();
        // copy() gives each write its own buffer. The shared response's reader index is therefore
        // never consumed by one connection, and the next client still gets the full bytes.
        ChannelFuture f = channel.write(FlashSecurityUtils.responseBuffer.copy());
        f.addListener(ChannelFutureListener.CLOSE);
        logger.info("send cross domain to client: {}", channel.getRemoteAddress());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
        throws Exception {
        logger.error("Unexpected exception occured.", e.getCause());
        e.getChannel().close();
    }

}
