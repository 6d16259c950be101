package com.nordara.storm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web player against the real server (storm.Main on free ports) while ffmpeg publishes live/t1
 * over RTMP: the player's WebSocket packets, H5live, and the fragmented MP4 on the linked path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StormControllerTest {

    @TempDir
    static Path dir;
    static Process server;
    static Process publisher;
    static int wsPort;
    static int rtmpPort;
    static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startServerAndPublish() throws Exception {
        rtmpPort = freePort();
        wsPort = freePort();
        Path log = dir.resolve("server.log");
        server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
                "com.nordara.storm.Main", "configRootDIR=" + dir.resolve("root"), "rtmpPort=" + rtmpPort, "wsPort=" + wsPort)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        waitFor(() -> canConnect(rtmpPort) && canConnect(wsPort));
        publisher = publish("t1", "640x360");
        waitFor(() -> Files.readString(log).contains("\"t1\" is now streaming & published"));
    }

    static Process publish(String streamKey, String size) throws Exception {
        return new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=r=25:s=" + size,
                "-f", "lavfi", "-i", "sine", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "25", "-b:v", "3M",
                "-c:a", "aac", "-f", "flv", "rtmp://127.0.0.1:" + rtmpPort + "/live/" + streamKey)
                .redirectErrorStream(true).redirectOutput(dir.resolve(streamKey + ".log").toFile()).start();
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process p : new Process[] {publisher, server})
            if (p != null) {
                p.destroy();
                p.waitFor(10, TimeUnit.SECONDS);
            }
    }

    @Test
    @Order(1)
    void h5liveLinkStreamsFragmentedMp4WithH264AndAac() throws Exception {
        Player player = new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%2Flive&stream=t1");
        player.expect("serverHandshake");
        assertEquals("success", player.expect("authResultPacket").getString("status"));
        assertEquals("success", player.expect("playResultPacket").getString("status"));
        String path = player.expect("playbackLinkingPacket").getString("path");

        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + wsPort + "/" + path)).timeout(Duration.ofSeconds(2)).build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        assertEquals("video/mp4", response.headers().firstValue("Content-Type").orElse(null));
        Path mp4 = dir.resolve("out.mp4");
        long end = System.currentTimeMillis() + 4000;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(mp4)) {
            byte[] buffer = new byte[65536];
            int n;
            long total = 0;
            while (total < 2_000_000 && System.currentTimeMillis() < end && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
            }
        }
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", mp4.toString())
                .redirectErrorStream(true).start();
        assertEquals("h264\naac", new String(probe.getInputStream().readAllBytes()).trim());

        // the link ends with the player's WebSocket: the server then closes the request unanswered
        player.close();
        waitFor(() -> {
            try {
                http.send(request, HttpResponse.BodyHandlers.ofInputStream()).body().close();
                return false;
            } catch (HttpTimeoutException e) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    @Order(2)
    void refusedPlayerAndBadH5liveRequestsEndThere() throws Exception {
        Player player = play("nope", "failed", "t1");
        assertEquals("notAuthorized", player.expect("playResultPacket").getString("reason"));
        player.close();

        // unknown application, then missing parameters: the server closes the connection
        new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%2Fnope&stream=t1").expect("closed");
        new Player("/h5live/stream").expect("closed");
    }

    @Test
    @Order(3)
    void playerWaitsForItsStreamThenPlaysUntilThePublisherStops() throws Exception {
        Player player = play("live", "success", "t2");
        assertEquals("NOT_FOUND", player.expect("subscriptionResultPacket").getString("state"));

        Process publisher = publish("t2", "160x120");
        try {
            assertEquals("t2", player.expect("subscriptionUpdatePacket").getString("streamKey"));
            assertEquals("success", player.expect("playResultPacket").getString("status"));
            String path = player.expect("playbackLinkingPacket").getString("path");
            assertTrue(path.startsWith("storm_hls/v2/live/t2.m3u8?link="), path);

            http.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + wsPort + "/" + path)).build(), HttpResponse.BodyHandlers.discarding());
            assertEquals(160, player.expect("playbackMetadata").getInt("videoWidth"));
            player.expect("playbackProgress");
        } finally {
            publisher.destroy();
        }
        assertEquals("CLOSING", player.expect("playbackStopPacket").getString("newState"));
        player.close();
    }

    /**
     * A player on "/storm" that authorizes with the application, expecting that status, then asks
     * for the stream.
     */
    static Player play(String application, String authStatus, String streamKey) throws Exception {
        Player player = new Player("/storm");
        player.expect("serverHandshake");
        player.send("authorizeWithApp", new JSONObject().put("applicationName", application));
        assertEquals(authStatus, player.expect("authResultPacket").getString("status"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", streamKey));
        return player;
    }

    /**
     * A WebSocket client that queues each packet received; "closed" stands for the end of the
     * connection.
     */
    static class Player implements WebSocket.Listener {
        final BlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();
        final StringBuilder text = new StringBuilder();
        final WebSocket socket;

        Player(String path) throws Exception {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + wsPort + path), this).get(5, TimeUnit.SECONDS);
        }

        void send(String packetID, JSONObject data) {
            socket.sendText(new JSONObject().put("packetID", packetID).put("data", data).toString(), true).join();
        }

        /**
         * Skips other packets until one with this ID arrives and returns its data.
         */
        JSONObject expect(String packetID) throws InterruptedException {
            while (true) {
                JSONObject packet = packets.poll(10, TimeUnit.SECONDS);
                assertTrue(packet != null, "no " + packetID);
                if (packet.getString("packetID").equals(packetID))
                    return packet.getJSONObject("data");
            }
        }

        void close() {
            socket.abort();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                packets.add(new JSONObject(text.toString()));
                text.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            onError(webSocket, null);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            packets.add(new JSONObject().put("packetID", "closed").put("data", new JSONObject()));
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    static boolean canConnect(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
