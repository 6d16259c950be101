package com.nordara.storm;

import static com.nordara.storm.ServerProcess.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as a user starts it: a fresh folder gets its config, licence and log files, a second
 * start reads them, and the ports answer HTTP, WebSocket and the control panel.
 */
class ServerStartTest {

	static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		// the identity edit makes the second start read the files the first one wrote
		server = new ServerProcess(config -> config);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void firstStartWritesItsFolderAndTheSecondReadsIt() throws Exception {
		for (String file : new String[] { "config/preferences.xml", "config/auth_publish.xml", "config/log4j2.xml",
				"license/storm-public.key", "log/log-info.log" })
			assertTrue(Files.exists(server.dir.resolve(file)), file);
		assertTrue(Files.readString(server.dir.resolve("config/preferences.xml")).contains("port=\"" + server.rtmpPort + "\""));
		assertTrue(server.log().contains("Version: " + Main.SERVER_VERSION));
		assertTrue(server.log().contains("New SocketUnit has been initialized: localhost:" + server.rtmpPort));
	}

	@Test
	void httpAnswersHomeUnknownDebugAndTheControlPanel() throws Exception {
		assertEquals(200, server.get("/", null).statusCode());
		assertEquals(404, server.get("/nope", null).statusCode());
		assertTrue(server.get("/debug", null).body().contains("<h2>live</h2>"));
		for (String page : new String[] { "/cpanel", "/cpanel/server-load", "/cpanel/configuration", "/cpanel/transcoding",
				"/cpanel/transcoding/1" }) {
			assertEquals(401, server.get(page, null).statusCode(), page);
			assertEquals(200, server.get(page, ADMIN).statusCode(), page);
		}
		String license = server.get("/cpanel/license", ADMIN).body();
		assertTrue(license.contains("VALID"), license);
	}

	@Test
	void webSocketToAnUnknownPathGetsTheErrorPacket() throws Exception {
		CompletableFuture<String> message = new CompletableFuture<>();
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + server.httpPort + "/nope"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						message.complete(data.toString());
						return null;
					}

					@Override
					public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
						message.complete(StandardCharsets.UTF_8.decode(data).toString());
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		assertTrue(message.get(10, TimeUnit.SECONDS).contains("\"packetType\":\"error\""));
		socket.abort();
	}

	/** Any key but "developer" needs the licence server, which is unreachable here: publishing is refused. */
	@Test
	void withoutALicencePublishingIsRefused() throws Exception {
		try (ServerProcess unlicensed = new ServerProcess(null, "serialKey=made-up-key")) {
			String publish = ServerProcess.result(ServerProcess.publish(unlicensed.rtmp("live/t1"), "320x240", 2));
			assertTrue(publish.startsWith("1 "), publish);
			unlicensed.awaitLog("server license is invalid", 1);
			assertTrue(unlicensed.log().contains("Connecting to license server. Attempt 1/5"));
		}
	}
}
