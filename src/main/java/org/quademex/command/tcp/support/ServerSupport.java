/*
 * Base for TCP servers: subclasses implement start, shutdown and a default address, and call
 * startInternal and stopInternal. startInternal builds a Netty NIO ServerBootstrap. When the
 * pipeline factory accepts one, it also creates a memory-aware thread pool ExecutionHandler and
 * gives it to the factory. It then applies the configured socket options, binds, registers a JVM
 * shutdown hook and records the start time. stopInternal undoes this, and destroy runs shutdown on
 * its own thread.
 */
package org.quademex.command.tcp.support;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quademex.command.tcp.io.TheadPoolStatistics;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerSupport extends ServerConfigure{
	
	protected final Logger logger = LoggerFactory.getLogger( this.getClass() );
	
	/**
	 * A static counter shared by all servers that gives each destroy or shutdown-hook thread a
	 * distinct name.
	 */
	private static final AtomicInteger increase = new AtomicInteger( 0 ) ;
	
	protected ChannelPipelineFactory pipelineFactory;
	
	protected ExecutionHandler executionHandler;
	
	protected ServerBootstrap bootstrap;
	
	protected Channel acceptChannel;
	
	protected long startupTime;
	
	protected ServerSupport(ChannelPipelineFactory pipelineFactory){
		this.pipelineFactory = pipelineFactory;
	}
	
	protected abstract InetSocketAddress defaultBindAddress();
	
	public abstract void start();
	
	public abstract void shutdown();
	
	/**
	 * Returns at once; shutdown and the release of the factory's resources run on a new thread.
	 */
	public void destroy(){
		new Thread( "server-destroy-" + increase.incrementAndGet() ){
			
			@Override
			public void run() {
				shutdown();
				if( pipelineFactory instanceof ExternalResourceReleasable ){
					((ExternalResourceReleasable) pipelineFactory).releaseExternalResources();
				}
			}
			
		}.start();
	}
	
	protected void startInternal(){
		
		bootstrap = new ServerBootstrap( 
				new NioServerSocketChannelFactory( 
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool() )  );
		
		// Other factories get no execution handler, which leaves executionHandler null and makes
		// getTheadPoolStatistics return null.
		if( pipelineFactory instanceof ThreadSupportChannelPipelineFactory ){
			executionHandler = createExecutionHandler();
			ThreadSupportChannelPipelineFactory threadSupport = (ThreadSupportChannelPipelineFactory)pipelineFactory;
			// Must happen before the bind below, so pipelines built for new connections can
			// include the handler.
			threadSupport.setExecutionChannelHandler(executionHandler);
		}
		
		bootstrap.setPipelineFactory(pipelineFactory);
		
		for( Map.Entry<String, Object> entry : socketOptions.entrySet() ){
			bootstrap.setOption( entry.getKey(), entry.getValue() );
		}
		
		// A configured address wins; the default is written back into socketAddress, so later
		// reads see the address actually bound.
		if(null == socketAddress){
			socketAddress = defaultBindAddress();
		}
		
		acceptChannel = bootstrap.bind(socketAddress);
		
		// Each call to startInternal registers another hook, and each hook calls shutdown at JVM
		// exit.
		addShutdownHook();
		
		startupTime = System.currentTimeMillis();
	}
	
	private ExecutionHandler createExecutionHandler(){
		// With threadGroup "cmd", threads are named "cmd-0", "cmd-1", and so on.
		ThreadFactory threadFactory = StringUtils.notEmpty(threadGroup) ? 
				new ThreadFactoryBuilder().setNameFormat( threadGroup + "-%d").build() : 
					Executors.defaultThreadFactory();
		
		//ExecutionHandler是非常模糊的名字, 本质是ChannelUpstreamHandler做个异步队列线程池
		ThreadPoolExecutor executor =  orderedRequest ?
				new OrderedMemoryAwareThreadPoolExecutor(minThreadCount, 
						maxChannelMemorySize, maxTotalMemorySize,  
						120, TimeUnit.MINUTES , threadFactory ) : 
							new MemoryAwareThreadPoolExecutor( minThreadCount, 
									maxChannelMemorySize, maxTotalMemorySize, 
									120, TimeUnit.MINUTES , threadFactory ) ;
		// Core size comes from minThreadCount with a 120-minute keep-alive; the maximum is set
		// afterwards. The ordered variant, chosen by orderedRequest, keeps one channel's events in
		// order.
		executor.setMaximumPoolSize( getMaxThreadCount() );
								
		return new ExecutionHandler( executor );
	}
	
	private void addShutdownHook(){
		Runtime.getRuntime().addShutdownHook( 
				new Thread( "server-destroy-" + increase.incrementAndGet() ){
			
			@Override
			public void run() {
				shutdown();
			}
			
		}  );
	}
	
	/**
	 * Each release has its own try block, so a failure is logged and the later releases still run.
	 */
	protected void stopInternal(){
		if(acceptChannel!= null ){
			try {
				acceptChannel.close();
			} catch (Exception e) {
				logger.error( "close accept channel failed" , e );
			}
		}
		
		if( null != bootstrap ){
			try {
				bootstrap.releaseExternalResources();
			} catch (Exception e) {
				logger.error( "release bootstrap external resources failed" , e );
			}
		}
		
		if( null != executionHandler ){
			try {
				executionHandler.releaseExternalResources();
			} catch (Exception e) {
				logger.error( "release execution Handler external resources failed" , e );
			}
		}
	}
	
	/**
	 * Returns null when there is no execution handler or its executor is not a ThreadPoolExecutor.
	 */
	public TheadPoolStatistics getTheadPoolStatistics(){
		if( null == executionHandler ){
			return null;
		}
		Executor exe = executionHandler.getExecutor() ;
		if( exe instanceof ThreadPoolExecutor ){
			
			return new TheadPoolStatistics(
					(ThreadPoolExecutor )exe  );
			
		}else{
			return null;
		}
	}
	
	/**
	 * Stays 0 until startInternal has run.
	 */
	public long getStartupTime(){
		return startupTime;
	}
}
