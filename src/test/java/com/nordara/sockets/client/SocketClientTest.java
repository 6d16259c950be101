/*
 * Runs the RTMP and WebSocket socket clients against a TestServer on loopback, answering from the
 * server's handlers and recording each client callback into a shared queue. Each test asserts on
 * both queues in order: server events through TestServer.next and client events through next here,
 * each waiting up to five seconds. The WebSocket test then connects to a port with no listener to
 * cover the error path.
 */
package com.nordara.sockets.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.drafts.Draft_6455;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.server.TestServer;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;

import java.net.ConnectException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/** The two socket clients against the server side of the socket layer. */
class SocketClientTest {

	/**
	 * Filled from client callbacks, which may run off the test thread, so a blocking queue hands
	 * them over.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	private Object next() throws InterruptedException {
		return TestServer.next(events);
	}

	@Test
	void rtmpClientHandshakesExchangesACommandAndIsAcknowledged() throws Exception {
		try (TestServer server = new TestServer(List.of(new Draft_RTMP())).begin()) {
			Amf0Object info = new Amf0Object();
			info.addProperty("code", "NetConnection.Connect.Success");
			// Answers any frame reaching the handler with a _result carrying info, then closes the
			// connection.
			server.onMessage = (conn, frame, protocol) -> {
				conn.sendFrame(new RTMPCommandAMF0Frame(Arrays.asList("_result", 1, null, info)));
				conn.close();
			};
			AbstractRTMPSocketClient client = new AbstractRTMPSocketClient() {
				@Override
				public void onOpen(IServerHandshake handshake) {
					// asks for an acknowledgement after every 100 bytes
					sendFrame(new RTMPWindowAckFrame(100));
					// applicationName is the app passed to create, which the server sees as live
					// below.
					sendFrame(RTMPAuthFrameBuilder.createAMF0Connect(applicationName, "127.0.0.1", 1935, 3, 0));
				}

				@Override
				public void onMessage(IRTMPFrame frame) {
					if (frame.getRTMPFrameType() == RTMPFrameType.COMMAND_AMF0) {
						events.add(((RTMPCommandAMF0Frame) frame).getCommand());
					} else if (frame.getRTMPFrameType() == RTMPFrameType.ACKNOWLEDGEMENT) {
						events.add("ack");
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					events.add("close");
				}

				@Override
				public void onError(Exception ex) {
					events.add(ex);
				}
			};
			client.create(new URI("rtmp://127.0.0.1:" + server.port()), "live", "key");
			// The client is Runnable and drives its connection on its own thread, leaving the test
			// thread free to read events.
			new Thread(client).start();

			// RTMP connections have no resource path, hence null.
			assertEquals("open RTMP null", server.next());
			RTMPCommandAMF0Frame connect = (RTMPCommandAMF0Frame) server.next();
			// Index 2 is the command object, after the command name and the transaction id.
			assertEquals("live", ((Amf0Object) connect.getCommand().get(2)).get("app"));
			// the connect passes the window: the server acknowledges it before answering, and its
			// close waits until its answer has gone out
			assertEquals("ack", next());
			// The integer 1 comes back as 1.0 because AMF0 encodes every number as a double.
			assertEquals(Arrays.asList("_result", 1.0, null, info), next());
			assertEquals("close", next());
			// The reason is empty, which is why two spaces stand between 1000 and false.
			assertEquals("close 1000  false", server.next());
		}
	}

	@Test
	void webSocketClientExchangesTextAndReportsARefusedConnection() throws Exception {
		try (TestServer server = new TestServer(List.of(new Draft_6455())).begin()) {
			server.onMessage = (conn, frame, protocol) -> conn.send("echo " + UTF_8.decode(frame.getPayloadData()));
			TestWebSocketClient client = new TestWebSocketClient(new URI("ws://127.0.0.1:" + server.port() + "/licensing?encoding=text"));
			client.connect();
			assertEquals("open", next());
			assertEquals("open WEBSOCKETS /licensing?encoding=text", server.next());
			client.send("LOG_IN");
			assertEquals("echo LOG_IN", next());
			client.close();
			// The close was started on this side, so remote is false.
			assertEquals("close 1000 false", next());
		}

		// freePort released its port on return, so nothing listens there and the connect is
		// refused.
		new TestWebSocketClient(new URI("ws://127.0.0.1:" + TestServer.freePort())).connect();
		assertTrue(next() instanceof ConnectException);
		// 1006 is the WebSocket code for a connection that ended without a close frame.
		assertEquals("close 1006 false", next());
	}

	/** Records what the client reports. */
	private class TestWebSocketClient extends AbstractWebSocketClient {

		TestWebSocketClient(URI serverUri) {
			super(serverUri);
		}

		@Override
		public void onOpen(IServerHandshake handshakedata) {
			events.add("open");
		}

		@Override
		public void onMessage(String message) {
			events.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			events.add("close " + code + " " + remote);
		}

		@Override
		public void onError(Exception ex) {
			events.add(ex);
		}

		@Override
		public ISocketListener getSocketListener() {
			return null;
		}

		@Override
		public void write(ByteBuffer buf) {
		}
	}
}
