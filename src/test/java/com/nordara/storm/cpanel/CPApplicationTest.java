/*
 * Runs one server for the class on preferences built from Config's template, which is read by
 * reflection. Its serial key and domain placeholders are filled in, and a second application live2
 * is added with live transcoding off. Setup waits for the applications page, then for t1 to show
 * as PUBLISHED, before any test runs. The tests go through the control panel with ADMIN
 * credentials, poll pages with waitFor, and check the pulled and pushed copies of t1 with ffprobe.
 */
package com.nordara.storm.cpanel;

import static com.nordara.storm.ServerProcess.ADMIN;
import static com.nordara.storm.ServerProcess.probe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.Config;
import com.nordara.storm.ServerProcess;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control panel's application, stream and server-load pages on a running server (default config plus an
 * application live2), with ffmpeg publishing live/t1; pulling t1 into live2 and pushing it there.
 */
class CPApplicationTest {

    static ServerProcess server;
    static Process publisher;

    /** Starts the server on the default preferences with a copy of "live" named "live2" (no transcoding) and publishes live/t1. */
    @BeforeAll
    static void start() throws Exception {
        Field template = Config.class.getDeclaredField("defaultConfig");
        template.setAccessible(true);
        // Only $serialKey and $serverDomain are replaced here; $rtmpPort and $wsPort are left for
        // withPreferences to fill with this instance's ports.
        String config = ((String) template.get(null)).replace("$serialKey", "developer").replace("$serverDomain", "localhost");
        server = ServerProcess.withPreferences(ServerProcess.withLive2(config,
                live2 -> live2.replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">")));
        // Polls until the page renders its heading, and only then starts publishing.
        waitFor("/cpanel/applications", page -> page.contains("<h1>Applications</h1>"));
        publisher = ServerProcess.publish(server.rtmp("live/t1"), "320x240", 120);
        waitFor("/cpanel/applications/live/streams/t1", page -> page.contains("PUBLISHED"));
    }

    @AfterAll
    static void stop() throws Exception {
        ServerProcess.stop(publisher);
        if (server != null)
            server.close();
    }

    @Test
    void everyRouteAnswersHTMLWithCredentialsAnd401Without() throws Exception {
        // Each route is checked four ways: status 200, an HTML content type, a body ending with
        // </html>, and 401 without credentials.
        String[] routes = {"/cpanel/applications", "/cpanel/applications/app-list", "/cpanel/applications/live", "/cpanel/applications/live/settings",
                "/cpanel/applications/live/stream-list", "/cpanel/applications/live2/create-stream", "/cpanel/applications/live2/pull-stream",
                "/cpanel/applications/live/streams/t1", "/cpanel/applications/live/streams/t1/preview", "/cpanel/applications/live/streams/t1/metadata",
                "/cpanel/applications/live/streams/t1/timerange", "/cpanel/applications/live/streams/t1/connections", "/cpanel/applications/live/streams/t1/push"};
        for (String route : routes) {
            HttpResponse<String> page = server.get(route, ADMIN);
            assertEquals(200, page.statusCode(), route);
            assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), route);
            assertTrue(page.body().endsWith("</html>"), route);
            assertEquals(401, server.get(route, null).statusCode(), route);
        }
        assertTrue(server.get("/cpanel/applications/live/stream-list", ADMIN).body().contains("/streams/t1\">t1</a>"));
        // On its own page, the app-list link is wrapped in strong.
        assertTrue(server.get("/cpanel/applications/app-list", ADMIN).body().contains("<strong><a href=\"/cpanel/applications/app-list\">"));
        assertTrue(server.get("/cpanel/applications/nope", ADMIN).body().contains("\"nope\" has not been found"));
        // An http URL is answered with the page's "Incorrect RTMP URL" message; the status is not
        // checked.
        assertTrue(server.get("/cpanel/applications/live2/pull-stream?url=http%3A%2F%2F127.0.0.1", ADMIN).body().contains("Incorrect RTMP URL"));
    }

    @Test
    void pullStreamMakesAPlayableStream() throws Exception {
        // Only ':' and '/' are percent-encoded, the only reserved characters rtmp(...) produces;
        // p1 is the key of the new stream in live2.
        server.get("/cpanel/applications/live2/pull-stream?url=" + server.rtmp("live/t1").replace(":", "%3A").replace("/", "%2F") + "&streamKey=p1", ADMIN);
        waitFor("/cpanel/applications/live2/streams/p1", page -> page.contains("PUBLISHED"));
        // Probing over RTMP checks that p1 carries H.264 video, beyond the page showing it.
        assertTrue(probe(server.rtmp("live2/p1")).contains("h264"));
    }

    @Test
    void pushMakesAPlayableStream() throws Exception {
        // The push URL goes into the query string unencoded.
        String page = server.get("/cpanel/applications/live/streams/t1/push?url=" + server.rtmp("live2/p2"), ADMIN).body();
        assertTrue(page.contains("Pushing to"));
        waitFor("/cpanel/applications/live2/streams/p2", p -> p.contains("PUBLISHED"));
        // Afterwards the t1 push page lists the push as RTMP_PUSH.
        assertTrue(server.get("/cpanel/applications/live/streams/t1/push", ADMIN).body().contains("RTMP_PUSH"));
        assertTrue(probe(server.rtmp("live2/p2")).contains("h264"));
    }

    /** While t1 is published, the server's CPU load over the probe interval is above 0 and at most 100%. */
    @Test
    void serverLoadShowsTheCPUUsedBetweenProbes() throws Exception {
        waitFor("/cpanel/server-load", page -> {
            // Keeps only the value of the cpu_current meter, a fraction where 1 means 100%; if the
            // meter is missing the whole page remains, parseDouble throws, and the test fails.
            double load = Double.parseDouble(page.replaceAll("(?s).*id=\"cpu_current\" low=\"0.3\" high=\"0.7\" value=\"([^\"]*)\".*", "$1"));
            // 0 keeps the polling going, and so does a value above 1, until the 30 s limit.
            return load > 0 && load <= 1;
        });
    }

    /** Polls the page (as admin) until it satisfies the check. */
    private static void waitFor(String path, Predicate<String> check) throws Exception {
        ServerProcess.await(() -> check.test(server.get(path, ADMIN).body()), path);
    }
}
