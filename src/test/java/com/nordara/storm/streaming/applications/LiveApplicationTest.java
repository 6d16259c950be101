package com.nordara.storm.streaming.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The live application over RTMP, with Debian's ffmpeg as encoder and player. The server runs in
 * its own JVM (Main keeps its state in statics), on free ports, with the default preferences.xml
 * changed: no transcoding, recording to a temp folder, and publishing authorized by the
 * application's own list (a token, and a user for the Adobe challenge).
 */
class LiveApplicationTest {

    private static Path dir;
    private static Process server;
    private static int rtmpPort;

    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("live");
        rtmpPort = freePort();
        // The first start writes the default config, which is then changed for the real start.
        startMain();
        server.destroy();
        server.waitFor();

        Path preferences = dir.resolve("config/preferences.xml");
        String config = Files.readString(preferences)
                .replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">")
                .replace("<RecordingSettings enabled=\"false\">", "<RecordingSettings enabled=\"true\">")
                .replace("<SavePath>/Users/jdoe/Desktop</SavePath>", "<SavePath>" + dir.resolve("rec") + "</SavePath>")
                .replace("<Authorization enabled=\"false\" type=\"managed\">", "<Authorization enabled=\"true\" type=\"local\">\n<auth token=\"t0k3n\" />");
        Files.writeString(preferences, config);
        startMain();
    }

    private static void startMain() throws Exception {
        server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.nordara.storm.Main",
                "configRootDIR=" + dir, "rtmpPort=" + rtmpPort, "wsPort=" + freePort())
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", rtmpPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start: " + Files.readString(dir.resolve("server.log")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null)
            server.destroyForcibly().waitFor();
        try (var files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String url(String appAndKey) {
        return "rtmp://127.0.0.1:" + rtmpPort + "/" + appAndKey;
    }

    /**
     * An ffmpeg publisher: a 640x360 test picture in H.264 and a tone in AAC, at real speed.
     */
    private static Process publish(String url, int seconds) throws IOException {
        return new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25",
                "-f", "lavfi", "-i", "sine", "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", String.valueOf(seconds), "-f", "flv", url)
                .redirectErrorStream(true).start();
    }

    /**
     * Waits for the process and returns its exit code, then its output.
     */
    private static String result(Process process) throws Exception {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "process did not end");
        return process.exitValue() + " " + new String(process.getInputStream().readAllBytes());
    }

    private static String probe(String target) throws Exception {
        return result(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,duration",
                "-of", "csv=p=0", target).redirectErrorStream(true).start());
    }

    private static void awaitLog(String text, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.readString(dir.resolve("server.log")).split(text, -1).length > count)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + count + " times \"" + text + "\" in the server log");
    }

    @Test
    void publishedStreamIsPlayedAndRecorded() throws Exception {
        Process publisher = publish(url("live?token=t0k3n/t1"), 4);
        awaitLog("Stream \"t1\" is now streaming & published", 1);

        String probed = probe(url("live?token=t0k3n/t1"));
        assertTrue(probed.startsWith("0 "), probed);
        assertTrue(probed.contains("h264,640,360"), probed);
        assertTrue(probed.contains("\naac"), probed);
        assertEquals("0 ", result(publisher));

        awaitLog("Recording of \"t1\" has been saved", 1);
        File[] recordings = dir.resolve("rec").toFile().listFiles((folder, name) -> name.startsWith("t1_"));
        String recorded = probe(recordings[0].getPath());
        assertTrue(recorded.startsWith("0 h264,640,360,"), recorded);
        double duration = Double.parseDouble(recorded.split("\n")[0].split(",")[3]);
        assertEquals(4.0, duration, 0.5, recorded);
    }

    @Test
    void unknownApplicationAndStreamAreRefused() throws Exception {
        String unknownApp = result(publish(url("none/t1"), 1));
        assertTrue(unknownApp.startsWith("1 ") && unknownApp.contains("application not found: none"), unknownApp);

        String unknownStream = probe(url("live?token=t0k3n/none"));
        assertTrue(unknownStream.contains("stream not found"), unknownStream);
    }

    @Test
    void onlyRightCredentialsPublish() throws Exception {
        String wrongToken = result(publish(url("live?token=wrong/t2"), 1));
        assertTrue(wrongToken.contains("code=403 incorrect token"), wrongToken);

        // Adobe: ffmpeg sends the user, takes the challenge, then answers with the password.
        String wrongPassword = result(publish("rtmp://publisher:wrong@127.0.0.1:" + rtmpPort + "/live/t2", 1));
        assertTrue(wrongPassword.startsWith("1 ") && wrongPassword.contains("reason=authfailed"), wrongPassword);
        assertEquals("0 ", result(publish("rtmp://publisher:enter1@127.0.0.1:" + rtmpPort + "/live/t2", 1)));
    }

    /**
     * The second publisher of a key takes the stream over: the first is cut off, and its end
     * leaves the second streaming.
     */
    @Test
    void overwritingPublisherKeepsTheStream() throws Exception {
        Process first = publish(url("live?token=t0k3n/o1"), 2);
        awaitLog("Stream \"o1\" is now streaming & published", 1);
        Process second = publish(url("live?token=t0k3n/o1"), 4);
        awaitLog("Stream \"o1\" is now streaming & published", 2);

        assertTrue(result(first).startsWith("1 "));
        assertEquals("0 ", result(second));
    }

    @Test
    void sixthStreamIsRefused() throws Exception {
        List<Process> publishers = new ArrayList<>();
        for (int i = 1; i <= 5; i++)
            publishers.add(publish(url("live?token=t0k3n/s" + i), 3));
        for (int i = 1; i <= 5; i++)
            awaitLog("Stream \"s" + i + "\" is now streaming & published", 1);

        String sixth = result(publish(url("live?token=t0k3n/s6"), 1));
        assertTrue(sixth.startsWith("1 "), sixth);
        for (Process publisher : publishers)
            assertEquals("0 ", result(publisher));
    }
}
