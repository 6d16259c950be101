/*
 * Exercises the server side over real loopback sockets. A hand-driven Draft_RTMP client runs the
 * handshake and exchanges chunked messages, and raw HTTP requests are split across writes on one
 * kept-alive connection. The HTTP draft is also served over TLS with a freshly generated key,
 * python3's websockets package talks to the WebSocket draft, and a second server on a busy port
 * reports the bind error. Replies come from TestServer handlers, and readReply parses HTTP
 * responses.
 */
package com.nordara.sockets.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft_6455;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server side of the socket layer over loopback: RTMP, HTTP and TLS on one socket unit. */
class WebSocketServerTest {

	@Test
	void rtmpClientHandshakesAndExchangesChunkedMessages() throws Exception {
		try (TestServer server = new TestServer(List.of(new Draft_HTTP(), new Draft_RTMP())).begin();
				Socket socket = new Socket("127.0.0.1", server.port())) {
			Amf0Object info = new Amf0Object();
			info.addProperty("code", "NetConnection.Connect.Success");
			// 300 characters make the answer longer than a 128-byte chunk. It decodes whole only
			// if the client applies the 4096 size sent just before it.
			info.addProperty("description", "d".repeat(300));
			server.onMessage = (conn, frame, protocol) -> {
				if (((IRTMPFrame) frame).getRTMPFrameType() == RTMPFrameType.COMMAND_AMF0) {
					conn.sendFrame(new RTMPSetChunkFrame(4096));
					conn.sendFrame(new RTMPCommandAMF0Frame(Arrays.asList("_result", 1, null, info)));
				}
			};
			Draft_RTMP client = new Draft_RTMP();
			client.setRole(Role.CLIENT);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(client.createC0C1Messages().array());
			// The server's reply is S0, S1 and S2: 1 + 1536 + 1536 bytes.
			byte[] s0s1s2 = new byte[3073];
			in.readFully(s0s1s2);
			client.verifyServerHandShake(ByteBuffer.wrap(s0s1s2));
			out.write(client.createC2Message().array());
			// The server reports the connection open only after C2.
			assertEquals("open RTMP null", server.next());

			// at the default chunk size of 128 its last chunk is 6 bytes long
			Amf0Object app = new Amf0Object();
			app.addProperty("app", "a".repeat(102));
			RTMPCommandAMF0Frame connect = new RTMPCommandAMF0Frame(Arrays.asList("connect", 1, app));
			// The payload is 133 bytes. The connect string is 10 (marker, length, 7 characters)
			// and the number 9. The object is 114: marker, app key of 2 + 3, string of 1 + 2 +
			// 102, and the 3-byte end.
			assertEquals(133, connect.encodePayload().capacity());
			out.write(client.encodePackage(connect).array());
			assertEquals(List.of("connect", 1.0, app), ((RTMPCommandAMF0Frame) server.next()).getCommand());

			RTMPCommandAMF0Frame answer = null;
			byte[] bytes = new byte[8192];
			// The answer may span several reads or follow other frames such as the chunk size
			// change, so reading continues until the command is seen.
			while (answer == null) {
				int read = in.read(bytes);
				for (IFramedata frame : client.translateFrame(ByteBuffer.wrap(bytes, 0, read))) {
					if (frame instanceof RTMPCommandAMF0Frame) {
						answer = (RTMPCommandAMF0Frame) frame;
					}
				}
			}
			assertEquals(Arrays.asList("_result", 1.0, null, info), answer.getCommand());
			// The client took the server's Set Chunk Size for its incoming chunks.
			assertEquals(4096, client.getServerChunkSize());

			ByteBuffer video = ByteBuffer.allocate(10000);
			video.put(0, (byte) 0x17).put(9999, (byte) 7);
			// The client announces 4096 before the video, so the 10000 bytes go out as chunks of
			// 4096, 4096 and 1808.
			out.write(client.encodePackage(new RTMPSetChunkFrame(4096)).array());
			out.write(client.encodePackage(new RTMPVideoFrame(video, 6, 5000, 0)).array());
			RTMPVideoFrame received = (RTMPVideoFrame) server.next();
			assertEquals(10000, received.getPayloadData().capacity());
			// The set last byte catches a body that was cut short or joined in the wrong order.
			assertEquals(7, received.getPayloadData().get(9999));
			assertEquals(5000, received.getTimestamp());
		}
	}

	@Test
	void httpRequestsShareOneKeptAliveConnection() throws Exception {
		try (TestServer server = new TestServer(List.of(new Draft_RTMP(), new Draft_HTTP())).begin();
				Socket socket = new Socket("127.0.0.1", server.port())) {
			// The first request on the connection arrives as the open and later ones as messages.
			// onMessage refreshes the draft's headers from each request so that reply sees its
			// Authorization and forwarded address.
			server.onOpen = (conn, frame, protocol) -> reply(conn, "");
			server.onMessage = (conn, frame, protocol) -> {
				Draft_HTTP.updateConnectionDataHeaders(conn, new String(frame.getPayloadData().array(), UTF_8));
				reply(conn, "");
			};
			String first = "GET /a HTTP/1.1\r\nHost: x\r\n\r\n";
			String second = "POST /b?x=1 HTTP/1.1\r\nAuthorization: Basic eHg6eXk=\r\nContent-Length: 3\r\n\r\nabc";
			String third = "GET /c HTTP/1.1\r\nX-Forwarded-For: 10.1.2.3\r\n\r\n";
			OutputStream out = socket.getOutputStream();
			// The 60-character cut falls inside the second request's Content-Length header: 22
			// characters of request line, 31 of Authorization, then 7 of Content.
			out.write((first + second.substring(0, 60)).getBytes(UTF_8));
			assertEquals("HTTP/1.1 200 OK | /a null 127.0.0.1", readReply(socket.getInputStream()));
			// The rest of the second request and all of the third arrive in one write, and each
			// must get its own reply in order.
			out.write((second.substring(60) + third).getBytes(UTF_8));
			assertEquals("HTTP/1.1 200 OK | /b?x=1 Basic eHg6eXk= 127.0.0.1", readReply(socket.getInputStream()));
			// X-Forwarded-For replaces the socket address, and the second request's Authorization
			// does not carry over.
			assertEquals("HTTP/1.1 200 OK | /c null 10.1.2.3", readReply(socket.getInputStream()));
		}
	}

	@Test
	void tlsUnitServesHttp(@TempDir Path dir) throws Exception {
		Path keystore = dir.resolve("unit.jks");
		// keytool from the running JDK makes a self-signed RSA key in a JKS store.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "secret",
				"-keypass", "secret", "-alias", "unit", "-keyalg", "RSA", "-dname", "CN=127.0.0.1")
				.redirectErrorStream(true).start();
		// keytool's output becomes the failure message if it exits non-zero.
		assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes(), UTF_8));
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(Files.newInputStream(keystore), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		// The same store serves as trust store, so the client trusts the self-signed certificate.
		tmf.init(ks);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		try (TestServer server = new TestServer(List.of(new Draft_HTTP()))) {
			// Set before begin, so the server runs with TLS from the start.
			server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
			// 40000 bytes exceed what one TLS record holds (16 KiB of data), so the reply spans
			// several records that readReply must reassemble.
			server.onOpen = (conn, frame, protocol) -> reply(conn, "y".repeat(40000));
			server.begin();
			try (Socket socket = sslContext.getSocketFactory().createSocket("127.0.0.1", server.port())) {
				socket.getOutputStream().write("GET /secure HTTP/1.1\r\n\r\n".getBytes(UTF_8));
				String reply = readReply(socket.getInputStream());
				assertEquals("HTTP/1.1 200 OK | /secure null 127.0.0.1" + "y".repeat(40000), reply);
			}
		}
	}

	/** Debian's python3-websockets as an independent client; it rejects masked frames from a server. */
	@Test
	void webSocketClientTalksPingsAndClosesBothWays() throws Exception {
		// Uses two connections. The first echoes a plain, a fragmented and a 70000-byte message,
		// then pings and closes from the client side; the second sends bye and waits for the
		// server to close.
		String client = String.join("\n",
				"import asyncio, sys, websockets",
				"async def main(uri):",
				"    async with websockets.connect(uri) as ws:",
				"        await ws.send('hello')",
				"        print(await ws.recv())",
				"        await ws.send(['frag', 'mented'])",
				"        print(await ws.recv())",
				"        await ws.send('y' * 70000)",
				"        print(len(await ws.recv()))",
				"        await asyncio.wait_for(await ws.ping(b'p'), 5)",
				"        print('pong')",
				"    print('client closed', ws.close_code)",
				"    async with websockets.connect(uri) as ws:",
				"        await ws.send('bye')",
				"        await ws.wait_closed()",
				"    print('server closed', ws.close_code, ws.close_reason)",
				"asyncio.run(main(sys.argv[1]))");
		try (TestServer server = new TestServer(List.of(new Draft_HTTP(), new Draft_6455())).begin()) {
			server.onMessage = (conn, frame, protocol) -> {
				String text = UTF_8.decode(frame.getPayloadData()).toString();
				if (text.equals("bye")) {
					// Code 4000 and reason bye are what the script prints after the server-side
					// close.
					conn.close(4000, "bye");
				} else {
					conn.send("echo " + text);
				}
			};
			Process python = new ProcessBuilder("/usr/bin/python3", "-c", client, "ws://127.0.0.1:" + server.port() + "/live?x=1")
					.redirectErrorStream(true).start();
			// Fails if python3 has not finished within 30 seconds.
			assertTrue(python.waitFor(30, TimeUnit.SECONDS));
			String output = new String(python.getInputStream().readAllBytes(), UTF_8);
			// The echo of 70000 characters is 70005 long, past 65535, so its frame needs the
			// 64-bit length.
			assertEquals("echo hello\necho fragmented\n70005\npong\nclient closed 1000\nserver closed 4000 bye\n", output);
			// Only the first open is checked; the second connection's events stay in the queue.
			assertEquals("open WEBSOCKETS /live?x=1", server.next());
		}
	}

	@Test
	void busyPortIsReportedAsAddressAlreadyInUse() throws Exception {
		// The second server binds the first one's port. Its begin still returns because
		// handleBindError releases the latch.
		try (TestServer first = new TestServer(List.of(new Draft_HTTP())).begin();
				TestServer second = new TestServer(first.port(), List.of(new Draft_HTTP())).begin()) {
			assertEquals("Address already in use", second.bindError.getMessage());
		}
	}

	/** Answers with the request's resource, Authorization header and client address. */
	private static void reply(ISocketConnection conn, String padding) {
		// A request without Authorization shows null, and getTrueSocketAddress gives the forwarded
		// address when present.
		String body = conn.getResourceDescriptor() + " " + conn.getDraft().getConnectionDataHeaders().getAuthorization()
				+ " " + conn.getTrueSocketAddress() + padding;
		conn.send(HTTPResponseBuilder.createPacket(body, 200, HTTPContentType.TEXT_HTML));
	}

	/** Status line and body of one reply, read by its Content-Length. */
	static String readReply(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		// Reads one byte at a time up to the blank line, so no body byte or byte of a following
		// reply is consumed early. Each byte is cast straight to a char, which suits an ASCII
		// head.
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException(head.toString());
			}
			head.append((char) c);
		}
		Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
		assertTrue(length.find(), head.toString());
		// Reads exactly Content-Length bytes, leaving the next reply in the stream.
		byte[] body = new DataInputStream(in).readNBytes(Integer.parseInt(length.group(1)));
		// Keeps only the status line and the body; the other headers are dropped.
		return head.substring(0, head.indexOf("\r\n")) + " | " + new String(body, UTF_8);
	}
}
