/*
 * Base holder for settings the servers share: bind address, socket options, thread-pool bounds and
 * memory limits, with defaults set when the fields are initialised.
 */
package org.quademex.command.tcp.support;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器配置
 */
public abstract class ServerConfigure {

	protected InetSocketAddress socketAddress;

	protected Map<String, Object> socketOptions = new HashMap<String, Object>();

	protected String threadGroup;

	/** 同一连接的事件按顺序处理: http pipeline在解码前交给线程池, 需要有序 */
	protected boolean orderedRequest = true;

	/**
	 * Example: 8 available processors give a minimum of 16 threads.
	 */
	protected int minThreadCount = Runtime.getRuntime().availableProcessors() * 2;

	protected int maxThreadCount = 64;

	/** 0为不限制 */
	protected long maxChannelMemorySize;

	/** 0为不限制 */
	protected long maxTotalMemorySize;

	public int getMaxThreadCount() {
		// Never returns less than the minimum; for example, 40 processors give a minimum of 80, so
		// 80 is returned instead of 64.
		return Math.max(minThreadCount, maxThreadCount);
	}

	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}
}
