package com.nordara.storm.streaming.applications;

import static com.nordara.storm.ServerProcess.probe;
import static com.nordara.storm.ServerProcess.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.storm.Config;
import com.nordara.storm.ServerProcess;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live application over RTMP, with Debian's ffmpeg as encoder and player. The server runs in
 * its own JVM (Main keeps its state in statics), on free ports, with the default preferences.xml
 * changed: no transcoding, recording to a temp folder, and publishing authorized by the
 * application's own list (a token, and a user for the Adobe challenge).
 */
class LiveApplicationTest {

    @TempDir
    static Path recordingFolder;
    private static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ServerProcess(config -> config
                .replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">")
                .replace("<RecordingSettings enabled=\"false\">", "<RecordingSettings enabled=\"true\">")
                .replace("<SavePath>/Users/jdoe/Desktop</SavePath>", "<SavePath>" + recordingFolder + "</SavePath>")
                .replace("<Authorization enabled=\"false\" type=\"managed\">", "<Authorization enabled=\"true\" type=\"local\">\n<auth token=\"t0k3n\" />"));
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null)
            server.close();
    }

    /**
     * An ffmpeg publisher: a 640x360 test picture in H.264 and a tone in AAC, at real speed.
     */
    private static Process publish(String url, int seconds) throws IOException {
        return ServerProcess.publish(url, "640x360", seconds);
    }

    @Test
    void publishedStreamIsPlayedAndRecorded() throws Exception {
        Process publisher = publish(server.rtmp("live?token=t0k3n/t1"), 4);
        server.awaitLog("Stream \"t1\" is now streaming & published", 1);

        String probed = probe(server.rtmp("live?token=t0k3n/t1"));
        assertTrue(probed.startsWith("0 "), probed);
        assertTrue(probed.contains("h264,640,360"), probed);
        assertTrue(probed.contains("\naac"), probed);
        assertEquals("0 ", result(publisher));

        server.awaitLog("Recording of \"t1\" has been saved", 1);
        File[] recordings = recordingFolder.toFile().listFiles((folder, name) -> name.startsWith("t1_"));
        String recorded = probe(recordings[0].getPath());
        assertTrue(recorded.startsWith("0 h264,640,360,"), recorded);
        double duration = Double.parseDouble(recorded.split("\n")[0].split(",")[3]);
        assertEquals(4.0, duration, 0.5, recorded);
    }

    @Test
    void unknownApplicationAndStreamAreRefused() throws Exception {
        String unknownApp = result(publish(server.rtmp("none/t1"), 1));
        assertTrue(unknownApp.startsWith("1 ") && unknownApp.contains("application not found: none"), unknownApp);

        String unknownStream = probe(server.rtmp("live?token=t0k3n/none"));
        assertTrue(unknownStream.contains("stream not found"), unknownStream);
    }

    @Test
    void onlyRightCredentialsPublish() throws Exception {
        String wrongToken = result(publish(server.rtmp("live?token=wrong/t2"), 1));
        assertTrue(wrongToken.contains("code=403 incorrect token"), wrongToken);

        // Adobe: ffmpeg sends the user, takes the challenge, then answers with the password.
        String wrongPassword = result(publish("rtmp://publisher:wrong@127.0.0.1:" + server.rtmpPort + "/live/t2", 1));
        assertTrue(wrongPassword.startsWith("1 ") && wrongPassword.contains("reason=authfailed"), wrongPassword);
        assertEquals("0 ", result(publish("rtmp://publisher:enter1@127.0.0.1:" + server.rtmpPort + "/live/t2", 1)));
    }

    /**
     * The second publisher of a key takes the stream over: the first is cut off, and its end
     * leaves the second streaming.
     */
    @Test
    void overwritingPublisherKeepsTheStream() throws Exception {
        Process first = publish(server.rtmp("live?token=t0k3n/o1"), 2);
        server.awaitLog("Stream \"o1\" is now streaming & published", 1);
        Process second = publish(server.rtmp("live?token=t0k3n/o1"), 4);
        server.awaitLog("Stream \"o1\" is now streaming & published", 2);

        assertTrue(result(first).startsWith("1 "));
        assertEquals("0 ", result(second));
    }

    /**
     * Clients that reset the connection once connected: the end of each is logged, and no close
     * or error handler fails.
     */
    @Test
    void connectionsResetAfterConnectEndCleanly() throws Exception {
        Amf0Object info = new Amf0Object();
        info.addProperty("app", "live?token=t0k3n");
        ByteBuffer connect = ByteBuffer.allocate(100);
        AMF0.encode(connect, List.of("connect", 1, info));
        int ended = server.log().split("for DefaultRTMPWrapper", -1).length - 1;
        for (int i = 0; i < 10; i++) {
            try (Socket socket = new Socket("127.0.0.1", server.rtmpPort)) {
                byte[] c0c1 = new byte[1537];
                c0c1[0] = 3;
                socket.getOutputStream().write(c0c1);
                byte[] s0s1s2 = socket.getInputStream().readNBytes(3073);
                socket.getOutputStream().write(s0s1s2, 1, 1536);
                // the command in one chunk: type 0 header, chunk stream 3, message type 20
                socket.getOutputStream().write(new byte[] { 3, 0, 0, 0, 0, 0, (byte) connect.position(), 20, 0, 0, 0, 0 });
                socket.getOutputStream().write(connect.array(), 0, connect.position());
                socket.getInputStream().read();
                socket.setSoLinger(true, 0);
            }
        }
        server.awaitLog("for DefaultRTMPWrapper", ended + 10);
        Thread.sleep(500);
        assertFalse(server.log().contains("EventExecutor Exception"));
    }

    /**
     * On the server's preferences, this JVM's own live application creates streams while another
     * thread sums its viewers and lists its streams, as the stats and the control panel do.
     */
    @Test
    void streamsAreListedWhileOthersAreCreated() throws Exception {
        assertTrue(Config.readServerConfig(server.dir.toString()));
        ThreadPoolManager.initialize();
        ApplicationManager.initialize();
        IApplication live = ApplicationManager.get("live");
        Thread publisher = new Thread(() -> {
            for (int i = 0; i < 2000; i++)
                live.createStreamByStreamKey("c" + i);
        });
        publisher.start();
        while (publisher.isAlive()) {
            live.getViewerConnectionCount();
            live.getStreamList();
        }
        assertEquals(2000, live.getStreamList().size());
    }

    @Test
    void sixthStreamIsRefused() throws Exception {
        List<Process> publishers = new ArrayList<>();
        for (int i = 1; i <= 5; i++)
            publishers.add(publish(server.rtmp("live?token=t0k3n/s" + i), 3));
        for (int i = 1; i <= 5; i++)
            server.awaitLog("Stream \"s" + i + "\" is now streaming & published", 1);

        String sixth = result(publish(server.rtmp("live?token=t0k3n/s6"), 1));
        assertTrue(sixth.startsWith("1 "), sixth);
        for (Process publisher : publishers)
            assertEquals("0 ", result(publisher));
    }
}
