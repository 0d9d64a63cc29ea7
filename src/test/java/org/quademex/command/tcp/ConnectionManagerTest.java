/*
 * Tests how ConnectionManager ties sessions to live socket connections, using servers started once
 * for the class. Before each test, the manager gets a session manager that returns a session whose
 * id is the requested id. It also gets a listener that records destroyed sessions in a queue the
 * tests poll. Each connection first completes one echo, and its server channel is then found by
 * matching ports.
 */
package org.quademex.command.tcp;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.session.Session;
import org.quademex.command.tcp.io.ConnectionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConnectionManagerTest {

	private static TestServers servers;

	/**
	 * The manager is a singleton shared with the running servers, so settings made here persist
	 * into later tests.
	 */
	private final ConnectionManager manager = ConnectionManager.getInstance();

	private final BlockingQueue<Session> destroyed = new LinkedBlockingQueue<Session>();

	@BeforeClass
	public static void start() throws IOException {
		servers = new TestServers();
	}

	@AfterClass
	public static void shutdown() {
		servers.shutdown();
	}

	@Before
	public void handSessionsToManager() {
		// The inner lambda is the Session itself: its getId returns sessionId, and the create flag
		// is ignored.
		manager.setSessionManager((sessionId, create) -> () -> sessionId);
		manager.setSessionListener(destroyed::add);
	}

	private Channel connected(Socket socket) throws IOException {
		// Finishing one echo round trip before the lookup ensures the server has accepted this
		// connection.
		TestServers.echo(socket, "{\"message\":\"connect\"}");
		return MainTest.serverChannel(socket);
	}

	@Test
	public void lastClosedConnectionEndsSession() throws Exception {
		Socket first = servers.connect("socket.port");
		Socket second = servers.connect("socket.port");
		Channel firstChannel = connected(first);
		Channel secondChannel = connected(second);
		// Both channels join the same id, which must still count as one session holding both
		// channels.
		manager.sessionCreated("user-1", firstChannel);
		manager.sessionCreated("user-1", secondChannel);
		assertEquals(1, manager.sessionCount());
		assertEquals(new HashSet<Channel>(Arrays.asList(firstChannel, secondChannel)),
				new HashSet<Channel>(manager.findChannelsBySession("user-1")));

		first.close();
		// Closing one of two channels must not destroy the session: nothing may arrive within 500
		// ms, and only the second channel remains.
		assertNull(destroyed.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(Arrays.asList(secondChannel), manager.findChannelsBySession("user-1"));

		second.close();
		// Closing the last channel destroys the session; the listener must hear of it within 5
		// seconds, and the count must drop to 0.
		assertEquals("user-1", destroyed.poll(5, TimeUnit.SECONDS).getId());
		assertEquals(0, manager.sessionCount());
	}

	@Test
	public void expiredSessionClosesItsConnections() throws Exception {
		try (Socket first = servers.connect("socket.port"); Socket second = servers.connect("socket.port")) {
			manager.sessionCreated("user-2", connected(first));
			manager.sessionCreated("user-2", connected(second));
			// Expiring the session must close both connections, seen by the clients as end of
			// stream, yet send no destroy notice to the listener.
			manager.sessionExpired("user-2");
			assertEquals(-1, first.getInputStream().read());
			assertEquals(-1, second.getInputStream().read());
			assertNull(destroyed.poll(500, TimeUnit.MILLISECONDS));
		}
	}
}
