/*
 * Pipeline factory base that holds the ExecutionHandler which ServerSupport injects before
 * binding, so subclasses can place it in the pipelines they build.
 */
package org.quademex.command.tcp.support;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipelineFactory;

public abstract class ThreadSupportChannelPipelineFactory implements ChannelPipelineFactory{
	
	/**
	 * Null until ServerSupport calls the setter.
	 */
	private ChannelHandler  executionChannelHandler;
	
	public ChannelHandler getExecutionChannelHandler() {
		return executionChannelHandler;
	}

	public void setExecutionChannelHandler(ChannelHandler executionChannelHandler) {
		this.executionChannelHandler = executionChannelHandler;
	}
	
}
