package org.quademex.command.tcp.http;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * http处理handler.
 *
 */
public interface HttpHandler {

    /**
     * 处理http request.
     *
     * @param request HTTP请求
     * @return HTTP响应
     * @throws Exception
     */
    HttpResponse invoke(HttpRequest request) throws Exception;
}
