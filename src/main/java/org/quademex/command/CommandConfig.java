/*
 * Immutable description of one command: the namespace that selects a registered service object,
 * the method name invoked on that service, and the request and response classes it uses.
 * MessageDispatcher stores one of these per command code and finds the service through its
 * namespace.
 */
package org.quademex.command;

/**
 * 指令配置：指令所在的服务(namespace)、方法名及请求响应类型。
 */
public class CommandConfig {

	private final String namespace;

	private final String command;

	private final Class<? extends Request> requestClass;

	private final Class<? extends Response> responseClass;

	public CommandConfig(String namespace, String command, Class<? extends Request> requestClass,
			Class<? extends Response> responseClass) {
		this.namespace = namespace;
		this.command = command;
		this.requestClass = requestClass;
		this.responseClass = responseClass;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getCommand() {
		return command;
	}

	public Class<? extends Request> getRequestClass() {
		return requestClass;
	}

	public Class<? extends Response> getResponseClass() {
		return responseClass;
	}
}
