package com.nordara.storm.cpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The control panel's application and stream pages on a running server (default config plus an
 * application live2), with ffmpeg publishing live/t1; pulling t1 into live2 and pushing it there.
 */
class CPApplicationTest {

    private static final String ADMIN = "Basic YWRtaW46YWRtaW4="; // admin:admin

    @TempDir
    static Path dir;
    static int rtmpPort, httpPort;
    static Process server, publisher;
    static HttpClient http = HttpClient.newHttpClient();

    /** Writes the default preferences with this run's ports and a copy of "live" named "live2" (no transcoding), starts the server in its own JVM and publishes live/t1. */
    @BeforeAll
    static void start() throws Exception {
        rtmpPort = freePort();
        httpPort = freePort();
        Field template = Config.class.getDeclaredField("defaultConfig");
        template.setAccessible(true);
        String config = ((String) template.get(null)).replace("$rtmpPort", "" + rtmpPort).replace("$wsPort", "" + httpPort)
                .replace("$serialKey", "developer").replace("$serverDomain", "localhost");
        int from = config.indexOf("<Application name=\"live\""), to = config.indexOf("</Application>") + "</Application>".length();
        String live2 = config.substring(from, to).replace("name=\"live\"", "name=\"live2\"").replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
        config = config.substring(0, to) + live2 + config.substring(to);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/preferences.xml"), config);

        server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
                "com.nordara.storm.Main", "configRootDIR=" + dir, "rtmpPort=" + rtmpPort, "wsPort=" + httpPort)
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
        waitFor("/cpanel/applications", page -> page.contains("<h1>Applications</h1>"));
        publisher = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac", "-f", "flv", rtmp("live/t1"))
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        waitFor("/cpanel/applications/live/streams/t1", page -> page.contains("PUBLISHED"));
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process process : new Process[]{publisher, server})
            if (process != null) {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            }
    }

    @Test
    void everyRouteAnswersHTMLWithCredentialsAnd401Without() throws Exception {
        String[] routes = {"/cpanel/applications", "/cpanel/applications/app-list", "/cpanel/applications/live", "/cpanel/applications/live/settings",
                "/cpanel/applications/live/stream-list", "/cpanel/applications/live2/create-stream", "/cpanel/applications/live2/pull-stream",
                "/cpanel/applications/live/streams/t1", "/cpanel/applications/live/streams/t1/preview", "/cpanel/applications/live/streams/t1/metadata",
                "/cpanel/applications/live/streams/t1/timerange", "/cpanel/applications/live/streams/t1/connections", "/cpanel/applications/live/streams/t1/push"};
        for (String route : routes) {
            HttpResponse<String> page = get(route, ADMIN);
            assertEquals(200, page.statusCode(), route);
            assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), route);
            assertTrue(page.body().endsWith("</html>"), route);
            assertEquals(401, get(route, null).statusCode(), route);
        }
        assertTrue(get("/cpanel/applications/live/stream-list", ADMIN).body().contains("/streams/t1\">t1</a>"));
        assertTrue(get("/cpanel/applications/app-list", ADMIN).body().contains("<strong><a href=\"/cpanel/applications/app-list\">"));
        assertTrue(get("/cpanel/applications/nope", ADMIN).body().contains("\"nope\" has not been found"));
        assertTrue(get("/cpanel/applications/live2/pull-stream?url=http%3A%2F%2F127.0.0.1", ADMIN).body().contains("Incorrect RTMP URL"));
    }

    @Test
    void pullStreamMakesAPlayableStream() throws Exception {
        get("/cpanel/applications/live2/pull-stream?url=" + rtmp("live/t1").replace(":", "%3A").replace("/", "%2F") + "&streamKey=p1", ADMIN);
        waitFor("/cpanel/applications/live2/streams/p1", page -> page.contains("PUBLISHED"));
        assertTrue(probe("live2/p1").contains("h264"));
    }

    @Test
    void pushMakesAPlayableStream() throws Exception {
        String page = get("/cpanel/applications/live/streams/t1/push?url=" + rtmp("live2/p2"), ADMIN).body();
        assertTrue(page.contains("Pushing to"));
        waitFor("/cpanel/applications/live2/streams/p2", p -> p.contains("PUBLISHED"));
        assertTrue(get("/cpanel/applications/live/streams/t1/push", ADMIN).body().contains("RTMP_PUSH"));
        assertTrue(probe("live2/p2").contains("h264"));
    }

    private static String rtmp(String path) {
        return "rtmp://127.0.0.1:" + rtmpPort + "/" + path;
    }

    /** The codecs ffprobe finds in the stream. */
    private static String probe(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", rtmp(path))
                .redirectErrorStream(true).start();
        assertTrue(probe.waitFor(20, TimeUnit.SECONDS));
        return new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).timeout(java.time.Duration.ofSeconds(5));
        if (authorization != null)
            request.header("Authorization", authorization);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Polls the page (as admin) until it satisfies the check, for up to 20 s. */
    private static void waitFor(String path, Predicate<String> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.test(get(path, ADMIN).body()))
                    return;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + path);
            Thread.sleep(200);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
