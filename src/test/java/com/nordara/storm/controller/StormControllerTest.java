/*
 * One server and one 120 s ffmpeg publisher of live/t1 are shared by three tests that run in Order
 * sequence. Each test talks to the server through Player, a WebSocket listener that turns each
 * complete text message into a queued JSON packet. expect drains that queue up to the wanted
 * packetID, discarding the packets before it. A close or error from the server arrives as a
 * "closed" packet. The tests follow the packet order the server sends: handshake, auth result,
 * play result, then a linking packet whose path is fetched over HTTP.
 */
package com.nordara.storm.controller;

import static com.nordara.storm.ServerProcess.probe;
import static com.nordara.storm.ServerProcess.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.ServerProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

/**
 * The web player against the real server (storm.Main on free ports) while ffmpeg publishes live/t1
 * over RTMP: the player's WebSocket packets, H5live, and the fragmented MP4 on the linked path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StormControllerTest {

    static ServerProcess server;
    static Process publisher;
    /**
     * Pinned to HTTP/1.1 so no request carries an HTTP/2 upgrade attempt; shared by every fetch of
     * a linked path.
     */
    static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startServerAndPublish() throws Exception {
        server = new ServerProcess(null);
        publisher = publish(server.rtmp("live/t1"), "640x360", 120);
        // Tests run only once the server logs t1 as published, so the players find it already
        // present.
        server.awaitLog("\"t1\" is now streaming & published", 1);
    }

    @AfterAll
    static void stop() throws Exception {
        // stop accepts null, so cleanup still works when the server failed to start and no
        // publisher exists.
        ServerProcess.stop(publisher);
        if (server != null)
            server.close();
    }

    @Test
    @Order(1)
    void h5liveLinkStreamsFragmentedMp4WithH264AndAac() throws Exception {
        Player player = new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%2Flive&stream=t1");
        player.expect("serverHandshake");
        assertEquals("success", player.expect("authResultPacket").getString("status"));
        assertEquals("success", player.expect("playResultPacket").getString("status"));
        String path = player.expect("playbackLinkingPacket").getString("path");

        // The 2 s timeout covers the wait for response headers; the same request is sent again
        // below after the player closes.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.httpPort + "/" + path)).timeout(Duration.ofSeconds(2)).build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        assertEquals("video/mp4", response.headers().firstValue("Content-Type").orElse(null));
        Path mp4 = server.dir.resolve("out.mp4");
        // The stream has no end, so reading stops after 4 s or 2,000,000 bytes, whichever comes
        // first.
        long end = System.currentTimeMillis() + 4000;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(mp4)) {
            byte[] buffer = new byte[65536];
            int n;
            long total = 0;
            // A read returning 0 or -1 also ends the loop; the deadline is checked only between
            // reads.
            while (total < 2_000_000 && System.currentTimeMillis() < end && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
            }
        }
        String probed = probe(mp4.toString());
        // Expects exit code 0, an H.264 stream at the publisher's 640x360, then an AAC line; the
        // trailing \\s* takes the final new line.
        assertTrue(probed.matches("0 h264,640,360,.*\naac.*\\s*"), probed);

        // the link ends with the player's WebSocket: the server then closes the request unanswered
        player.close();
        // The same request is repeated after close: a timeout or any response means the link still
        // exists, and only an IOException, a connection closed without a response, counts as
        // ended.
        ServerProcess.await(() -> {
            try {
                http.send(request, HttpResponse.BodyHandlers.ofInputStream()).body().close();
                return false;
            } catch (HttpTimeoutException e) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }, "the link to end");
    }

    @Test
    @Order(2)
    void refusedPlayerAndBadH5liveRequestsEndThere() throws Exception {
        // Authorizing with an application that does not exist fails, and the play request is then
        // refused with notAuthorized.
        Player player = play("nope", "failed", "t1");
        assertEquals("notAuthorized", player.expect("playResultPacket").getString("reason"));
        player.close();

        // unknown application, missing parameters (a bare "url" has no value), a port with no
        // application after it and a port that is no number: the server closes the connection
        new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%2Fnope&stream=t1").expect("closed");
        // Each connects and then must see "closed"; any other packet before it, such as a
        // handshake, is skipped by expect.
        new Player("/h5live/stream").expect("closed");
        new Player("/h5live/stream?url&stream=t1").expect("closed");
        new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%3A1935&stream=t1").expect("closed");
        new Player("/h5live/stream?url=rtmp%3A%2F%2F127.0.0.1%3Ax%2Flive&stream=t1").expect("closed");
    }

    @Test
    @Order(3)
    void playerWaitsForItsStreamThenPlaysUntilThePublisherStops() throws Exception {
        // t2 is not published yet, so the subscription state is NOT_FOUND and the player is left
        // waiting.
        Player player = play("live", "success", "t2");
        assertEquals("NOT_FOUND", player.expect("subscriptionResultPacket").getString("state"));

        // A publisher of t2 for this test only, destroyed in the finally block; the shared t1
        // publisher keeps running.
        Process publisher = publish(server.rtmp("live/t2"), "160x120", 120);
        try {
            // Publishing t2 sends the waiting player a subscription update and then its play
            // result.
            assertEquals("t2", player.expect("subscriptionUpdatePacket").getString("streamKey"));
            assertEquals("success", player.expect("playResultPacket").getString("status"));
            String path = player.expect("playbackLinkingPacket").getString("path");
            assertTrue(path.startsWith("storm_hls/v2/live/t2.m3u8?link="), path);

            // Sent asynchronously and never awaited, with the body discarded; the test then waits
            // on the WebSocket for the metadata.
            http.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.httpPort + "/" + path)).build(), HttpResponse.BodyHandlers.discarding());
            // videoWidth matches the publisher's 160x120 picture.
            assertEquals(160, player.expect("playbackMetadata").getInt("videoWidth"));
            player.expect("playbackProgress");
        } finally {
            publisher.destroy();
        }
        // Destroying the publisher makes the server stop this playback and announce the CLOSING
        // state.
        assertEquals("CLOSING", player.expect("playbackStopPacket").getString("newState"));
        // the player's wrapper hears of it once, before the stream is deleted
        server.awaitLog("Deleting stream \"t2\"", 1);
        // split with limit -1 gives occurrences + 1 parts, so the subtraction counts the log line
        // exactly; a second notice would make it 2.
        assertEquals(1, server.log().split("Source state for player 127.0.0.1: CLOSING", -1).length - 1);
        player.close();
    }

    /**
     * A player on "/storm" that authorizes with the application, expecting that status, then asks
     * for the stream.
     */
    static Player play(String application, String authStatus, String streamKey) throws Exception {
        Player player = new Player("/storm");
        player.expect("serverHandshake");
        // Packets go out as {"packetID": ..., "data": ...}, the same shape expect reads.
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
                    .buildAsync(URI.create("ws://127.0.0.1:" + server.httpPort + path), this).get(5, TimeUnit.SECONDS);
        }

        void send(String packetID, JSONObject data) {
            // join blocks until the frame is sent, so packets leave in call order.
            socket.sendText(new JSONObject().put("packetID", packetID).put("data", data).toString(), true).join();
        }

        /**
         * Skips other packets until one with this ID arrives and returns its data.
         */
        JSONObject expect(String packetID) throws InterruptedException {
            while (true) {
                // Up to 10 s for each packet, so skipping many packets can take longer in total.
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
            // A message can arrive in several parts; they are joined until last is true and then
            // parsed as one JSON object.
            text.append(data);
            if (last) {
                packets.add(new JSONObject(text.toString()));
                text.setLength(0);
            }
            // The WebSocket delivers one message per request, so without this call nothing after
            // the first message would arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // A close from the server is reported like an error: one "closed" packet.
            onError(webSocket, null);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // The empty data object lets expect return this packet like any other.
            packets.add(new JSONObject().put("packetID", "closed").put("data", new JSONObject()));
        }
    }
}
