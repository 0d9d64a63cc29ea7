/*
 * Exercises the servers built by Main end to end over real sockets and HTTP, sharing one
 * TestServers instance across the class. Tests cover the JSON echo command and its error code,
 * length-prefixed framing, the plain status check, oversized frames and the Flash policy reply.
 * They also cover Hessian calls and type filtering, the proxy's forwarding of the client address,
 * idle closing, pool statistics and port release on shutdown. serverChannel links a client socket
 * to its server-side Netty channel through ConnectionManager.
 */
package org.quademex.command.tcp;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianOutput;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.DefaultIdleStateEvent;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.example.EchoRequest;
import org.quademex.command.example.EchoResponse;
import org.quademex.command.example.EchoService;
import org.quademex.command.tcp.flash.FlashSecurityUtils;
import org.quademex.command.tcp.io.ConnectionManager;
import org.quademex.command.tcp.io.SocketServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MainTest {

	private static TestServers servers;

	@BeforeClass
	public static void start() throws IOException {
		servers = new TestServers();
	}

	@AfterClass
	public static void shutdown() {
		servers.shutdown();
	}

	@Test
	public void echoCommandAnswersMessageAndCallerAddress() throws IOException {
		try (Socket socket = servers.connect("socket.port")) {
			JsonNode answer = TestServers.echo(socket, "{\"message\":\"hello\"}");
			assertEquals(0, answer.get("code").asInt());
			assertEquals("hello", answer.get("message").asText());
			assertEquals("127.0.0.1", answer.get("remoteAddress").asText());
		}
	}

	@Test
	public void invalidRequestAnswersCodeOne() throws IOException {
		try (Socket socket = servers.connect("socket.port")) {
			// A body that is not valid JSON still gets a framed answer, with code 1, rather than a
			// closed connection.
			assertEquals(1, TestServers.echo(socket, "not a request").get("code").asInt());
		}
	}

	@Test
	public void framesAreCutFromTheStreamByTheirLength() throws Exception {
		try (Socket socket = servers.connect("socket.port")) {
			byte[] first = frame("{\"message\":\"first\"}");
			byte[] second = frame("{\"message\":\"second\"}");
			OutputStream out = socket.getOutputStream();
			// Sending 10 bytes, pausing 100 ms, then the rest of the first frame joined to the
			// whole second one checks that the decoder waits for a full frame and then splits two
			// frames from one read.
			out.write(first, 0, 10);
			out.flush();
			Thread.sleep(100);
			out.write(Bytes.concat(Arrays.copyOfRange(first, 10, first.length), second));
			// Answers must come back in the order the frames were sent.
			for (String message : new String[] { "first", "second" }) {
				String answer = new String(TestServers.readFrame(socket), StandardCharsets.UTF_8);
				assertTrue(answer, answer.contains("\"message\":\"" + message + "\""));
			}
		}
	}

	/**
	 * Prefixes the body with its length as a 4-byte big-endian int; for example, a 30-byte body
	 * gets the prefix 00 00 00 1E.
	 */
	private static byte[] frame(String json) {
		byte[] body = TestServers.body(FrameworkCommands.ECHO, json.getBytes(StandardCharsets.UTF_8));
		return Bytes.concat(Ints.toByteArray(body.length), body);
	}

	@Test
	public void statusCheckAnswers200AndCloses() throws IOException {
		try (Socket socket = servers.connect("socket.port")) {
			// A plain HTTP GET on the command port must get the text 200 back in a frame, after
			// which the server closes the connection.
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("200", new String(TestServers.readFrame(socket), StandardCharsets.UTF_8));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void oversizedFrameClosesConnection() throws IOException {
		try (Socket socket = servers.connect("socket.port")) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Declares a frame length of 10241 but sends only 64 bytes; the server must close on
			// the header rather than wait for the rest of the body.
			out.writeInt(10241);
			out.write(new byte[64]);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void policyRequestAnswersPolicyOnFlashAndSocketPorts() throws IOException {
		// Copies the shared policy buffer with absolute reads, leaving its reader index untouched
		// for the servers, and checks that it ends with a zero byte.
		byte[] policy = new byte[FlashSecurityUtils.responseBuffer.readableBytes()];
		FlashSecurityUtils.responseBuffer.getBytes(0, policy);
		assertEquals(0, policy[policy.length - 1]);
		try (Socket flash = servers.connect("flash.port"); Socket socket = servers.connect("socket.port")) {
			flash.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
			// The Flash port answers with the raw policy and closes, which lets readAllBytes
			// return. The command port must send the same bytes, read through readFrame, then
			// close too.
			assertArrayEquals(policy, flash.getInputStream().readAllBytes());
			socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(policy, TestServers.readFrame(socket));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void hessianCallThroughMappedUri() throws IOException {
		String url = "http://127.0.0.1:" + servers.port("http.port");
		// Calls the service through a Hessian proxy on /echo; the loopback address in the answer
		// shows the HTTP path also gives the service a CommandContext.
		EchoService service = (EchoService) new HessianProxyFactory().create(EchoService.class, url + "/echo");
		EchoRequest request = new EchoRequest();
		request.setMessage("over hessian");
		EchoResponse response = service.echo(request);
		assertEquals("over hessian", response.getMessage());
		assertEquals("127.0.0.1", response.getRemoteAddress());

		// The root answers 200, an unmapped path 404, and a plain GET on the Hessian path 400.
		assertEquals(200, status(url + "/"));
		assertEquals(404, status(url + "/unmapped"));
		assertEquals(400, status(url + "/echo"));
	}

	/** A type outside the Hessian service's package: its constructor notes that it was made. */
	public static class Unlisted {
		/**
		 * volatile so that a constructor run on a server thread is seen by the test thread.
		 */
		static volatile boolean created;

		public Unlisted() {
			created = true;
		}
	}

	@Test
	public void hessianMakesNoTypeOutsideTheServicePackage() throws IOException {
		URL url = new URL("http://127.0.0.1:" + servers.port("http.port") + "/echo");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		HessianOutput out = new HessianOutput(connection.getOutputStream());
		out.startCall();
		// The call carries a header whose value is a map typed as Unlisted, ahead of a real echo
		// call; the server must never construct Unlisted.
		out.writeHeader("note");
		out.writeMapBegin(Unlisted.class.getName());
		out.writeMapEnd();
		out.writeMethod("echo");
		out.writeObject(new EchoRequest());
		out.completeCall();
		out.flush();
		// Waiting for the response code ensures the server has handled the whole request before
		// the flag is checked.
		connection.getResponseCode();
		assertFalse(Unlisted.created);
	}

	private static int status(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			// disconnect releases the connection even though only the status code was read.
			connection.disconnect();
		}
	}

	@Test
	public void proxyForwardsClientAddress() throws IOException {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.2", 0));
			socket.connect(new InetSocketAddress("127.0.0.1", servers.port("proxy.port")));
			socket.setSoTimeout(5000);
			// Two messages on one connection check that the forwarded address holds for each
			// command, not only the first.
			for (String message : new String[] { "first", "second" }) {
				JsonNode answer = TestServers.echo(socket, "{\"message\":\"" + message + "\"}");
				assertEquals(message, answer.get("message").asText());
				assertEquals("127.0.0.2", answer.get("remoteAddress").asText());
			}
		}
	}

	@Test
	public void idleConnectionIsClosed() throws IOException {
		try (Socket socket = servers.connect("socket.port")) {
			TestServers.echo(socket, "{\"message\":\"before idle\"}");
			Channel channel = serverChannel(socket);
			IdleStateHandler idle = (IdleStateHandler) channel.getPipeline().get("idleStateHandler");
			// The handler stored under the name idleStateHandler must have a 15-minute all-idle
			// limit.
			assertEquals(TimeUnit.MINUTES.toMillis(15), idle.getAllIdleTimeInMillis());
			// what the idle timer sends once 15 minutes pass without traffic
			channel.getPipeline().sendUpstream(new DefaultIdleStateEvent(channel, IdleState.ALL_IDLE, 0));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	static Channel serverChannel(Socket socket) {
		// Picks the server channel whose remote port equals the client's local port; if none
		// matches, for example before the server has registered the connection, an AssertionError
		// is thrown.
		for (Channel channel : ConnectionManager.getInstance().allChannels()) {
			if (((InetSocketAddress) channel.getRemoteAddress()).getPort() == socket.getLocalPort()) {
				return channel;
			}
		}
		throw new AssertionError("no server channel for " + socket);
	}

	@Test
	public void poolStatisticsCountCompletedWork() throws Exception {
		// Relies on the socket server being first, as in the socket, http, flash, proxy order that
		// Main.start returns.
		SocketServer socketServer = (SocketServer) servers.servers.get(0);
		long before = socketServer.getTheadPoolStatistics().getCompletedTaskCount();
		try (Socket socket = servers.connect("socket.port")) {
			TestServers.echo(socket, "{\"message\":\"counted\"}");
		}
		// The completed count may rise only after the reply is sent, so the loop polls every 20 ms
		// for up to 5 seconds instead of checking once.
		long deadline = System.currentTimeMillis() + 5000;
		while (socketServer.getTheadPoolStatistics().getCompletedTaskCount() <= before) {
			assertTrue("no completed work counted", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void shutdownReleasesPorts() throws IOException {
		// A separate TestServers instance is used so that shutting it down leaves the class's
		// shared servers running.
		TestServers other = new TestServers();
		other.shutdown();
		for (String portName : new String[] { "socket.port", "http.port", "flash.port", "proxy.port" }) {
			// Binding a ServerSocket to each former port shows it was released, since a port still
			// held would throw BindException. The connect afterwards must then be refused.
			new ServerSocket(other.port(portName), 1, InetAddress.getByName("127.0.0.1")).close();
		}
		try {
			other.connect("socket.port").close();
			fail("socket server still accepts");
		} catch (ConnectException expected) {
		}
	}
}
