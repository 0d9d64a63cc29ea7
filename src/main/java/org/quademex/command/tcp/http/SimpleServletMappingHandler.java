/*
 * Routes each complete HTTP request by its path to an HttpHandler from a map set through
 * setMappings, writes the handler's response, and closes the connection after the write. A request
 * with an empty URI, or an unmapped path other than "/", gets 404; an unmapped "/" gets an empty
 * 200. Any exception from lookup or from the handler becomes 500. Before a handler runs, the
 * client IP is stored in a new CommandContext. One instance is shared across pipelines, so the map
 * is its only instance field.
 */
package org.quademex.command.tcp.http;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.quademex.command.CommandContext;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求分类处理,支持单机简单的uri to handler映射.
 *
 */
@ChannelHandler.Sharable
public class SimpleServletMappingHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = LoggerFactory.getLogger(SimpleServletMappingHandler.class);
    /**
     * Empty by default, so every lookup misses until setMappings is called. Keys are paths without
     * the query string and without one trailing slash.
     */
    private Map<String, HttpHandler> mappings = Collections.emptyMap();

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
        throws Exception {
        HttpRequest request = (HttpRequest) e.getMessage();
        Channel channel = e.getChannel();
        SocketAddress address = channel.getRemoteAddress();

        HttpResponse response = null;
        try {
            String uri = request.getUri();
            if (StringUtils.isEmpty(uri)) {
                response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            } else {
                logger.trace("hanlder http request for {} from {}", uri, address);

                HttpHandler handler = findHttpHandler(uri);
                if (handler == null) {
                    //根路径没有映射时返回200,其它返回404
                    if ("/".equals(uri)) {
                        response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    } else {
                        logger.warn("request URI not found: " + uri);
                        response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
                    }
                } else {
                    prepare(address);
                    response = handler.invoke(request);
                }

                logger.trace("process http request for {} from {} finished.", uri, address);
            }
        } catch (Exception ex) {
            response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            logger.error("process error!", ex);
        }

        //response
        if (channel.isOpen()) {
            // The close listener makes each connection carry one request and one response. If the
            // client has already gone, the response is dropped.
            channel.write(response).addListener(ChannelFutureListener.CLOSE);
        } else {
            logger.warn("channel closed, write skip. {}", address);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
        throws Exception {
        logger.error("Unexpected exception occured.", e.getCause());
        e.getChannel().close();
    }

    /**
     * Example: "/echo/?x=1" has '?' at index 6, so it becomes "/echo/", and then the trailing
     * slash is cut to give "/echo". A '?' at index 0 is not cut, and only one trailing slash is
     * removed, so "/a//" looks up "/a/" and "/" looks up "".
     */
    private HttpHandler findHttpHandler(String uri) {
        // 把QueryString截掉
        int indexQuery = uri.indexOf('?');
        if (indexQuery > 0) {
            uri = uri.substring(0, indexQuery);
        }

        // 把结尾的"/"去掉
        if (uri.endsWith("/")) {
            int endIndex = uri.lastIndexOf('/');
            uri = uri.substring(0, endIndex);
        }
        return mappings.get(uri);
    }

    private void prepare(SocketAddress address) {
        // Only socket addresses with an IP get a context. The IP is stored under the fixed key for
        // CommandContext's remote address.
        if (address instanceof InetSocketAddress) {
            String ip = ((InetSocketAddress) address).getAddress().getHostAddress();
            Map<String, Object> ctx = new HashMap<String, Object>();
            ctx.put("org.quademex.command.CommandContext.RemoteAddress", ip);
            CommandContext.setContext(new CommandContext(ctx));
        }
    }

    public void setMappings(Map<String, HttpHandler> mappings) {
        this.mappings = mappings;
    }
}
