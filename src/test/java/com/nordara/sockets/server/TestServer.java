package com.nordara.sockets.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.threads.SocketReadTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socket unit for tests, on a free loopback port with its own reader: it records every event, and
 * a test may answer them through its handlers.
 */
public class TestServer extends WebSocketServer implements AutoCloseable {

	public interface Handler {
		void handle(ISocketConnection conn, IFramedata frame, DataProtocol protocol);
	}

	public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	/**
	 * Released by onStart on success or by handleBindError on failure, so begin returns either
	 * way.
	 */
	final CountDownLatch started = new CountDownLatch(1);
	/**
	 * Written on the server's thread and read by the test thread.
	 */
	volatile Exception bindError;
	/**
	 * No-op defaults. Each event reads the current handler, so one assigned before the client
	 * connects takes effect.
	 */
	public Handler onOpen = (conn, frame, protocol) -> { };
	public Handler onMessage = (conn, frame, protocol) -> { };
	private final SocketReadTask reader = new SocketReadTask();

	public TestServer(int port, List<Draft> drafts) {
		create(new InetSocketAddress("127.0.0.1", port), List.of(reader), drafts);
		// The reader thread starts here, before begin.
		reader.start();
	}

	public TestServer(List<Draft> drafts) throws IOException {
		this(freePort(), drafts);
	}

	public static int freePort() throws IOException {
		// Binds port 0 to get a free port from the OS and releases it on return, so another
		// process could take it before the server binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public TestServer begin() throws InterruptedException {
		start();
		// Waits at most five seconds, and the await result is ignored, so a slow start is not
		// reported here.
		started.await(5, TimeUnit.SECONDS);
		return this;
	}

	public int port() {
		return getAddress().getPort();
	}

	/** The next recorded event, failing after five seconds. */
	public Object next() throws InterruptedException {
		return next(events);
	}

	/**
	 * Static so that client-side queues can use the same five-second timeout.
	 */
	public static Object next(BlockingQueue<Object> events) throws InterruptedException {
		Object event = events.poll(5, TimeUnit.SECONDS);
		if (event == null) {
			throw new AssertionError("no event");
		}
		return event;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(ISocketConnection conn, IClientHandshake handshake) {
		events.add("open " + conn.getDraft().getProtocolType() + " " + conn.getResourceDescriptor());
		// Open events carry no frame, so the handler gets null.
		onOpen.handle(conn, null, conn.getDraft().getProtocolType());
	}

	@Override
	public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {
		events.add("close " + code + " " + reason + " " + remote);
	}

	@Override
	public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol) {
		events.add(frame);
		onMessage.handle(conn, frame, dataProtocol);
	}

	@Override
	public void onError(ISocketConnection conn, Exception ex) {
		events.add(ex);
	}

	@Override
	public void handleBindError(Exception e) {
		bindError = e;
		started.countDown();
	}

	@Override
	public void close() throws Exception {
		// Stops the server before ending the reader, then joins so that no reader thread outlives
		// the test.
		stop();
		reader.interrupt();
		reader.join();
	}
}
