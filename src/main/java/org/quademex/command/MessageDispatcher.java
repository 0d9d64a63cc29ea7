/*
 * Singleton registry that maps integer command codes to their CommandConfig and maps namespaces to
 * service objects, then invokes a service method by name through reflection. register must run
 * before a code or namespace is looked up. Both maps are concurrent, so registration and lookup
 * may run on different threads.
 */
package org.quademex.command;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 指令分发：按指令代码找到配置，按namespace找到服务并调用同名方法。
 */
public class MessageDispatcher {

	private static final MessageDispatcher instance = new MessageDispatcher();

	private final Map<Integer, CommandConfig> commands = new ConcurrentHashMap<Integer, CommandConfig>();

	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	private MessageDispatcher() {
	}

	public static MessageDispatcher getInstance() {
		return instance;
	}

	public void register(int command, CommandConfig cfg, Object service) {
		commands.put(command, cfg);
		// A second command registered with the same namespace replaces the service stored for that
		// namespace, for every command that uses it.
		services.put(cfg.getNamespace(), service);
	}

	public CommandConfig findCommandCfg(int command) {
		return commands.get(command);
	}

	public Response service(String namespace, String method, Request request) throws Exception {
		Object service = services.get(namespace);
		if (service == null) {
			throw new IllegalArgumentException("unknown namespace: " + namespace);
		}
		// getMethods includes inherited public methods in no fixed order, so with one-parameter
		// overloads of the same name the chosen one is not fixed. The argument type is not checked
		// here: a mismatched request makes invoke throw IllegalArgumentException, and an exception
		// from the service arrives wrapped in InvocationTargetException.
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == 1) {
				return (Response) m.invoke(service, request);
			}
		}
		throw new NoSuchMethodException(namespace + "." + method);
	}
}
