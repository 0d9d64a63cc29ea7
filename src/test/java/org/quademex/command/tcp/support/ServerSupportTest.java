package org.quademex.command.tcp.support;

import java.io.IOException;

import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.junit.Test;
import org.quademex.command.tcp.TestServers;

import static org.junit.Assert.assertTrue;

public class ServerSupportTest {

	/**
	 * The HTTP pipeline decodes requests after its execution handler, and the proxy holds a connection's
	 * data behind channelOpen: both need each connection's events handled in order.
	 */
	@Test
	public void everyWorkerPoolKeepsEachConnectionsEventsInOrder() throws IOException {
		TestServers servers = new TestServers();
		try {
			// Every server Main.start returns is checked, so each one started there must use an
			// ordered executor.
			for (ServerSupport server : servers.servers) {
				assertTrue(server.getClass().getSimpleName(),
						server.executionHandler.getExecutor() instanceof OrderedMemoryAwareThreadPoolExecutor);
			}
		} finally {
			servers.shutdown();
		}
	}
}
