/*
 * Interface that Main exposes both as the socket echo command and over Hessian at /echo.
 */
package org.quademex.command.example;

/**
 * 示例服务：原样返回消息及调用方地址。
 */
public interface EchoService {

	EchoResponse echo(EchoRequest request);
}
