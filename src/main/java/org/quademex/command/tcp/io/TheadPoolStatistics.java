/*
 * Snapshot of a ThreadPoolExecutor's counters, taken in the constructor. The getters return the
 * captured values, not live ones, so watching a count change needs a fresh snapshot each time.
 */
package org.quademex.command.tcp.io;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 工作线程池统计
 */
public class TheadPoolStatistics {

	private final int activeCount;

	private final int poolSize;

	private final int largestPoolSize;

	private final int queueSize;

	private final long completedTaskCount;

	public TheadPoolStatistics(ThreadPoolExecutor executor) {
		this.activeCount = executor.getActiveCount();
		this.poolSize = executor.getPoolSize();
		this.largestPoolSize = executor.getLargestPoolSize();
		// The values are read one by one while the pool keeps running, so they need not agree with
		// each other exactly.
		this.queueSize = executor.getQueue().size();
		this.completedTaskCount = executor.getCompletedTaskCount();
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getLargestPoolSize() {
		return largestPoolSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getCompletedTaskCount() {
		return completedTaskCount;
	}
}
