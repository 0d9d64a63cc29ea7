/*
 * Picks a free loopback port for each of the four servers, adds the caller's settings and starts
 * everything through Main.start, keeping the returned servers so shutdown can stop them. The
 * static helpers speak the socket framing: a 4-byte big-endian length, then a body made of a
 * 4-byte command code and the payload. Tests construct an instance, connect, exchange frames and
 * then call shutdown.
 */
package org.quademex.command.tcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.quademex.command.tcp.support.ServerSupport;

import static org.junit.Assert.assertEquals;

/**
 * Starts the program as Main joins it, on free ports of 127.0.0.1, and speaks the socket server's frames.
 */
public class TestServers {

	/**
	 * Also read back by port and connect to find the ports chosen here.
	 */
	final Properties settings = new Properties();

	public final List<ServerSupport> servers;

	public TestServers(String... extraSettings) throws IOException {
		settings.setProperty("bind.host", "127.0.0.1");
		for (String portName : new String[] { "socket.port", "http.port", "flash.port", "proxy.port" }) {
			try (ServerSocket free = new ServerSocket()) {
				// bound as the servers bind, so no port of a connection still in TIME_WAIT is taken
				free.setReuseAddress(false);
				// Port 0 lets the system choose a free port; the socket is closed right after its
				// number is recorded.
				free.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
				settings.setProperty(portName, String.valueOf(free.getLocalPort()));
			}
		}
		// Arguments are read as key and value pairs after the ports are set, so they can override
		// a port; an odd count throws on the last key.
		for (int i = 0; i < extraSettings.length; i += 2) {
			settings.setProperty(extraSettings[i], extraSettings[i + 1]);
		}
		servers = Main.start(settings);
	}

	int port(String portName) {
		return Integer.parseInt(settings.getProperty(portName));
	}

	Socket connect(String portName) throws IOException {
		Socket socket = new Socket("127.0.0.1", port(portName));
		// A read that waits more than 5000 ms throws SocketTimeoutException, so a silent server
		// fails the test.
		socket.setSoTimeout(5000);
		return socket;
	}

	public void shutdown() {
		for (ServerSupport server : servers) {
			server.shutdown();
		}
	}

	static byte[] body(int command, byte[] payload) {
		// The code is written big-endian before the payload; a 20-byte payload gives a 24-byte
		// body.
		return ByteBuffer.allocate(4 + payload.length).putInt(command).put(payload).array();
	}

	static void writeFrame(Socket socket, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The length counts only the body, not these four bytes.
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	static byte[] readFrame(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// readFully blocks until the whole body has arrived and throws EOFException if the stream
		// ends first.
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	/** Sends a JSON echo frame and returns the JSON answer, after checking its command code. */
	static JsonNode echo(Socket socket, String payload) throws IOException {
		writeFrame(socket, body(FrameworkCommands.ECHO, payload.getBytes(StandardCharsets.UTF_8)));
		ByteBuffer answer = ByteBuffer.wrap(readFrame(socket));
		assertEquals(FrameworkCommands.ECHO, answer.getInt());
		// Offset 4 skips the command code already checked.
		return new ObjectMapper().readTree(new String(answer.array(), 4, answer.remaining(), StandardCharsets.UTF_8));
	}
}
