/*
 * Each test starts the servers with one socket option switched on (compression, encryption or the
 * XML codec), connects to the socket port, sends an echo request in that option's wire form and
 * decodes the answer back to its content. Each frame is a length-prefixed body whose first four
 * bytes are the command code, built and read by TestServers. Each test shuts its servers down in
 * finally, so ports and threads are released even when an assertion fails.
 */
package org.quademex.command.tcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocketOptionsTest {

	private static final byte[] echoJson = "{\"message\":\"option\"}".getBytes(StandardCharsets.UTF_8);

	/**
	 * Reads the command code, then parses the rest of the body as JSON, so callers must pass an
	 * already inflated or decrypted body.
	 */
	private static void assertEcho(byte[] answerBody) throws IOException {
		ByteBuffer answer = ByteBuffer.wrap(answerBody);
		assertEquals(FrameworkCommands.ECHO, answer.getInt());
		// After getInt, remaining() is the body length minus 4; a 30-byte body gives a 26-byte
		// JSON string starting at offset 4.
		String json = new String(answerBody, 4, answer.remaining(), StandardCharsets.UTF_8);
		assertEquals("option", new ObjectMapper().readTree(json).get("message").asText());
	}

	@Test
	public void compressedFramesBothWays() throws Exception {
		TestServers servers = new TestServers("socket.compress", "true");
		try (Socket socket = servers.connect("socket.port")) {
			byte[] body = TestServers.body(FrameworkCommands.ECHO, echoJson);
			// The whole body is deflated, command code included, and the answer is inflated whole
			// before its code is read; DeflaterInputStream writes the zlib format that
			// InflaterInputStream reads.
			TestServers.writeFrame(socket, new DeflaterInputStream(new ByteArrayInputStream(body)).readAllBytes());
			byte[] answer = TestServers.readFrame(socket);
			assertEcho(new InflaterInputStream(new ByteArrayInputStream(answer)).readAllBytes());

			// a frame that inflates to more than 1M closes the connection
			byte[] large = TestServers.body(FrameworkCommands.ECHO,
					("{\"message\":\"" + "a".repeat(1048576) + "\"}").getBytes(StandardCharsets.UTF_8));
			TestServers.writeFrame(socket, new DeflaterInputStream(new ByteArrayInputStream(large)).readAllBytes());
			// A read of -1 means the server closed the stream; if it never closes, the 5-second
			// timeout set in connect makes this read throw instead.
			assertEquals(-1, socket.getInputStream().read());
		} finally {
			servers.shutdown();
		}
	}

	@Test
	public void keyExchangeThenEncryptedEcho() throws Exception {
		TestServers servers = new TestServers("socket.encrypt", "true");
		try (Socket socket = servers.connect("socket.port")) {
			KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			BigInteger modulus = ((RSAPublicKey) rsa.getPublic()).getModulus();
			// Only the RSA modulus is sent, as hexadecimal text; the public exponent is not sent.
			TestServers.writeFrame(socket, TestServers.body(FrameworkCommands.SECURITY_KEY,
					modulus.toString(16).getBytes(StandardCharsets.UTF_8)));
			ByteBuffer keyAnswer = ByteBuffer.wrap(TestServers.readFrame(socket));
			assertEquals(FrameworkCommands.SECURITY_KEY, keyAnswer.getInt());
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			// The bytes after the command code are the RSA-encrypted AES key, which the test
			// expects to be 16 bytes, an AES-128 key.
			byte[] aesKey = rsaCipher.doFinal(keyAnswer.array(), 4, keyAnswer.remaining());
			assertEquals(16, aesKey.length);

			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			// The request payload is the 16-byte IV followed by the CBC ciphertext; the command
			// code stays in clear.
			byte[] encrypted = Bytes.concat(iv, aes.doFinal(echoJson));
			TestServers.writeFrame(socket, TestServers.body(FrameworkCommands.ECHO, encrypted));

			byte[] answer = TestServers.readFrame(socket);
			// The answer is laid out as a 4-byte code, a 16-byte IV at offset 4 and ciphertext
			// from offset 20, so a 52-byte answer holds 32 bytes of ciphertext.
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(answer, 4, 16));
			byte[] json = aes.doFinal(answer, 20, answer.length - 20);
			// The clear command code is put back in front so assertEcho can check it and parse the
			// decrypted JSON.
			assertEcho(Bytes.concat(Arrays.copyOf(answer, 4), json));
		} finally {
			servers.shutdown();
		}
	}

	@Test
	public void xmlPayloadsBothWays() throws Exception {
		TestServers servers = new TestServers("socket.codec", "xml");
		try (Socket socket = servers.connect("socket.port")) {
			// Element names are fully qualified class names; the answer is expected under the
			// response class's name with a code of 0.
			String request = "<org.quademex.command.example.EchoRequest><message>in xml</message>"
					+ "</org.quademex.command.example.EchoRequest>";
			TestServers.writeFrame(socket,
					TestServers.body(FrameworkCommands.ECHO, request.getBytes(StandardCharsets.UTF_8)));
			byte[] answer = TestServers.readFrame(socket);
			assertEquals(FrameworkCommands.ECHO, ByteBuffer.wrap(answer).getInt());
			String xml = new String(Arrays.copyOfRange(answer, 4, answer.length), StandardCharsets.UTF_8);
			assertTrue(xml, xml.startsWith("<org.quademex.command.example.EchoResponse>"));
			assertTrue(xml, xml.contains("<message>in xml</message>"));
			assertTrue(xml, xml.contains("<code>0</code>"));
		} finally {
			servers.shutdown();
		}
	}
}
