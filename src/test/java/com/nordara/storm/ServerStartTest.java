/*
 * Starts one server for the whole class through the constructor's restart path, so the checks on
 * files, log, HTTP routes and the WebSocket error packet all see a server on its second start. Two
 * tests start short-lived servers of their own with extra launch arguments. One passes a made-up
 * serial key and checks that an ffmpeg publish fails. The other passes a generated keystore and
 * checks the SSL vhosts written into preferences.xml, plus an HTTPS request that trusts only that
 * keystore.
 */
package com.nordara.storm;

import static com.nordara.storm.ServerProcess.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		// Each missing path fails the test with its own name as the message.
		for (String file : new String[] { "config/preferences.xml", "config/auth_publish.xml", "config/log4j2.xml",
				"license/storm-public.key", "log/log-info.log" })
			assertTrue(Files.exists(server.dir.resolve(file)), file);
		// The written file holds the launch rtmpPort, so the template was filled before it was
		// saved.
		assertTrue(Files.readString(server.dir.resolve("config/preferences.xml")).contains("port=\"" + server.rtmpPort + "\""));
		assertTrue(server.log().contains("Version: " + Main.SERVER_VERSION));
		assertTrue(server.log().contains("New SocketUnit has been initialized: localhost:" + server.rtmpPort));
	}

	@Test
	void httpAnswersHomeUnknownDebugAndTheControlPanel() throws Exception {
		// No credentials here; only the /cpanel pages ask for them.
		assertEquals(200, server.get("/", null).statusCode());
		assertEquals(404, server.get("/nope", null).statusCode());
		// The debug page lists each application under an h2 heading, and live is in the default
		// config.
		assertTrue(server.get("/debug", null).body().contains("<h2>live</h2>"));
		for (String page : new String[] { "/cpanel", "/cpanel/server-load", "/cpanel/configuration", "/cpanel/transcoding",
				"/cpanel/transcoding/1" }) {
			// Each page is requested both ways: 401 without credentials, 200 with ADMIN.
			assertEquals(401, server.get(page, null).statusCode(), page);
			assertEquals(200, server.get(page, ADMIN).statusCode(), page);
		}
		// The default serial key "developer" is expected to show as VALID; the page body is the
		// failure message.
		String license = server.get("/cpanel/license", ADMIN).body();
		assertTrue(license.contains("VALID"), license);
	}

	@Test
	void webSocketToAnUnknownPathGetsTheErrorPacket() throws Exception {
		// Completed by whichever frame arrives first, text or binary, so the test holds whatever
		// frame type the server uses.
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
						// Binary frames are decoded as UTF-8 so the same contains check applies to
						// both.
						message.complete(StandardCharsets.UTF_8.decode(data).toString());
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		// The handshake to the unknown path succeeded, since get returned, and the server answers
		// with a JSON packet whose packetType is error.
		assertTrue(message.get(10, TimeUnit.SECONDS).contains("\"packetType\":\"error\""));
		// abort drops the connection without a closing handshake.
		socket.abort();
	}

	/** Any key but "developer" needs the licence server, which is unreachable here: publishing is refused. */
	@Test
	void withoutALicencePublishingIsRefused() throws Exception {
		// With a null edit the server starts only once, on a fresh folder, so serialKey goes into
		// the preferences it writes.
		try (ServerProcess unlicensed = new ServerProcess(null, "serialKey=made-up-key")) {
			String publish = ServerProcess.result(ServerProcess.publish(unlicensed.rtmp("live/t1"), "320x240", 2));
			// result begins with ffmpeg's exit code, and 1 means the publish failed.
			assertTrue(publish.startsWith("1 "), publish);
			unlicensed.awaitLog("server license is invalid", 1);
			// "Attempt 1/5" shows that the server tried the licence server before marking the
			// licence invalid.
			assertTrue(unlicensed.log().contains("Connecting to license server. Attempt 1/5"));
		}
	}

	/** certPath on a first start adds the TLS vhosts to preferences.xml, and they serve HTTPS and RTMPS. */
	@Test
	void aCertificateOnTheFirstStartAddsTheSSLVHosts(@TempDir Path certificates) throws Exception {
		Path keyStore = certificates.resolve("ks.jks");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", keyStore.toString(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "storm",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start();
		assertTrue(ServerProcess.result(keytool).startsWith("0"));
		// Both SSL ports are picked before the server exists because they go in as launch
		// arguments.
		int wsSSLPort = ServerProcess.freePort(), rtmpSSLPort = ServerProcess.freePort();
		try (ServerProcess secure = new ServerProcess(null, "wsSSLPort=" + wsSSLPort, "rtmpSSLPort=" + rtmpSSLPort,
				"certPath=" + keyStore, "certPassword=secret")) {
			String preferences = Files.readString(secure.dir.resolve("config/preferences.xml"));
			String certificate = "<Certificate path=\"" + keyStore + "\" password=\"secret\" />";
			// The vhost must be written with exactly these tabs and new lines, with the
			// Certificate element right after Protocols.
			assertTrue(preferences.contains("<VHost host=\"127.0.0.1\" port=\"" + wsSSLPort + "\" isSSL=\"true\">\n"
					+ "\t\t\t<Protocols>WEBSOCKETS, HTTP</Protocols>\n\t\t\t" + certificate), preferences);
			assertTrue(preferences.contains("<VHost host=\"127.0.0.1\" port=\"" + rtmpSSLPort + "\" isSSL=\"true\">\n"
					+ "\t\t\t<Protocols>RTMP</Protocols>\n\t\t\t" + certificate), preferences);
			// The constructor waited only for rtmpPort and httpPort, so the SSL ports are awaited
			// here.
			ServerProcess.await(() -> ServerProcess.listening(rtmpSSLPort) && ServerProcess.listening(wsSSLPort), "the SSL ports");

			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The keystore's own certificate is the only trust anchor, so the request succeeds
			// only if the server presents that certificate.
			trust.init(KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray()));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			HttpResponse<String> home = HttpClient.newBuilder().sslContext(context).build().send(
					HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + wsSSLPort + "/")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, home.statusCode());
		}
	}
}
