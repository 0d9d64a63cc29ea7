/*
 * Carries per-request attributes through a ThreadLocal, so service code can read them without a
 * parameter. The thread that handles a request must call setContext first; otherwise getContext
 * returns null on that thread.
 */
package org.quademex.command;

import java.util.Map;

/**
 * 请求上下文，绑定在处理请求的线程上。
 */
public class CommandContext {

	private static final ThreadLocal<CommandContext> local = new ThreadLocal<CommandContext>();

	private final Map<String, Object> attributes;

	public CommandContext(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public static void setContext(CommandContext context) {
		local.set(context);
	}

	public static CommandContext getContext() {
		return local.get();
	}

	public String getRemoteAddress() {
		return (String) attributes.get("org.quademex.command.CommandContext.RemoteAddress");
	}
}
