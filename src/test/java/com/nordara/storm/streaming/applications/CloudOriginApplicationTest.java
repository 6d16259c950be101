package com.nordara.storm.streaming.applications;

import static com.nordara.storm.ServerProcess.freePort;
import static com.nordara.storm.ServerProcess.listening;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nordara.storm.ServerProcess;
import com.nordara.storm.cloud.CheckExpiredResourcesTask;
import com.nordara.storm.cloud.CleanOldResourcesTask;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.models.Theme;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A cloudOrigin application run as a user runs it: the server in its own process, a RabbitMQ
 * broker of its own loaded from stubs/rabbitmq-definitions.json, the cloud API stand-in serving a
 * copy of stubs/cloud-data.json, the SMS stand-in, and ffmpeg as the encoder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudOriginApplicationTest {
    private static final Path STUBS = Path.of(System.getProperty("basedir", ".")).resolve("stubs");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<Process> processes = new ArrayList<>();

    private static Path dir;
    private static boolean epmdWasRunning;
    private static Process api;
    private static Connection amqp;
    private static Channel channel;
    private static String rawQueue;
    private static String preferences;
    private static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("cloud-origin");
        int amqpPort = startBroker();
        Files.copy(STUBS.resolve("cloud-data.json"), dir.resolve("cloud-data.json"));
        api = start(dir.resolve("api.log"), "python3", STUBS.resolve("cloud_api.py").toString(), dir.resolve("cloud-data.json").toString(), "test-token");
        start(dir.resolve("sms.log"), "python3", STUBS.resolve("sms.py").toString());

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(amqpPort);
        factory.setVirtualHost("storm");
        factory.setUsername("storm");
        factory.setPassword("stormpass");
        amqp = factory.newConnection();
        channel = amqp.createChannel();
        rawQueue = channel.queueDeclare().getQueue();
        channel.queueBind(rawQueue, "ex.storm.main.RAW", "");

        preferences = new String(CloudOriginApplicationTest.class.getResourceAsStream("/cloud/preferences.xml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("$apiPort", String.valueOf(listeningPort("api.log"))).replace("$amqpPort", String.valueOf(amqpPort))
                .replace("$smsPort", String.valueOf(listeningPort("sms.log")));
        server = ServerProcess.withPreferences(preferences);
    }

    /**
     * A broker node on free loopback ports with the definitions of stubs/. Any failure to start it
     * fails the tests.
     */
    private static int startBroker() throws Exception {
        Path base = Files.createDirectories(dir.resolve("rabbitmq"));
        int port = freePort();
        Files.writeString(base.resolve("rabbitmq.conf"), "listeners.tcp.default = 127.0.0.1:" + port
                + "\nload_definitions = " + STUBS.resolve("rabbitmq-definitions.json").toAbsolutePath() + "\n");
        epmdWasRunning = listening(4369);
        ProcessBuilder builder = new ProcessBuilder("/usr/lib/rabbitmq/bin/rabbitmq-server");
        Map<String, String> env = builder.environment();
        env.put("HOME", base.toString());
        env.put("RABBITMQ_NODENAME", "storm-test-" + port + "@localhost");
        env.put("RABBITMQ_CONFIG_FILE", base.resolve("rabbitmq.conf").toString());
        env.put("RABBITMQ_MNESIA_BASE", base.resolve("mnesia").toString());
        env.put("RABBITMQ_LOG_BASE", base.resolve("log").toString());
        env.put("RABBITMQ_ENABLED_PLUGINS_FILE", base.resolve("plugins").toString());
        env.put("RABBITMQ_DIST_PORT", String.valueOf(freePort()));
        env.put("RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS", "-kernel inet_dist_use_interface {127,0,0,1}");
        env.put("ERL_EPMD_ADDRESS", "127.0.0.1");
        Process broker = start(builder, base.resolve("broker.log"));
        long deadline = System.currentTimeMillis() + 60000;
        while (!listening(port)) {
            if (!broker.isAlive() || System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the broker did not listen on " + port + " (log in " + base + ")");
            Thread.sleep(100);
        }
        return port;
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null)
            server.close();
        if (amqp != null)
            amqp.close();
        List<ProcessHandle> handles = new ArrayList<>();
        for (Process process : processes) {
            process.descendants().forEach(handles::add);
            handles.add(process.toHandle());
        }
        handles.forEach(ProcessHandle::destroy);
        for (ProcessHandle handle : handles)
            handle.onExit().get(20, TimeUnit.SECONDS);
        if (!epmdWasRunning)
            new ProcessBuilder("epmd", "-kill").start().waitFor();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void publishIsAcceptedForAKnownKeyOfAnActiveCloudOnly() throws Exception {
        Encoder known = publish("abc", 1), unknown = publish("nope", 1), expired = publish("old", 1);
        assertEquals(0, known.exit(), known.output());
        for (Encoder denied : List.of(unknown, expired)) {
            assertNotEquals(0, denied.exit());
            assertTrue(denied.output().contains("Authorization failed"), denied.output());
        }
    }

    @Test
    void cloudTurnedOffStopsAllItsStreams() throws Exception {
        Encoder abc = publish("abc", 30), def = publish("def", 30);
        abc.await("Output #0");
        def.await("Output #0");
        channel.basicPublish("ex.storm.cloud", "", null,
                "{\"packetType\":\"CLOUD_UPDATED\",\"cloud\":{\"cloudId\":7,\"isActive\":false}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(abc.process.waitFor(10, TimeUnit.SECONDS), "abc still streams");
        assertTrue(def.process.waitFor(10, TimeUnit.SECONDS), "def still streams");
    }

    @Test
    void rawExchangeGetsServerRestartAndStreamStatistics() throws Exception {
        assertEquals(0, publish("def", 1).exit());
        boolean restarted = false, streamFinished = false;
        long deadline = System.currentTimeMillis() + 10000;
        while (!(restarted && streamFinished) && System.currentTimeMillis() < deadline) {
            GetResponse message = channel.basicGet(rawQueue, true);
            if (message == null) {
                Thread.sleep(100);
                continue;
            }
            JsonNode packet = JSON.readTree(message.getBody());
            restarted |= packet.path("packetType").asText().equals("STORM_SERVER_RESTARTED");
            streamFinished |= packet.path("packetType").asText().equals("RAW_STREAM") && packet.path("stream").path("streamKey").asText().equals("def");
        }
        assertTrue(restarted, "no STORM_SERVER_RESTARTED");
        assertTrue(streamFinished, "no RAW_STREAM for def");
    }

    /**
     * The backend publishes the PULL stream "relay", whose source is this server's "abc": the
     * server pulls it and plays it out until the backend unpublishes it.
     */
    @Test
    void publishedPullStreamIsPulledUntilUnpublished() throws Exception {
        Encoder origin = publish("abc", 20);
        origin.await("Output #0");
        updateRelay(true);
        Path log = dir.resolve("play-relay.log");
        Encoder viewer = new Encoder(start(log, "ffmpeg", "-nostdin", "-hide_banner", "-i", server.rtmp("cloud/relay"), "-f", "null", "-"), log);
        viewer.await("Input #0");
        updateRelay(false);
        assertTrue(viewer.process.waitFor(10, TimeUnit.SECONDS), "relay still plays");
        origin.process.destroy();
    }

    /**
     * A second server, "ListenerTest", finds its info queue left over with other settings, so its
     * first setups fail; once the queue is gone it listens with one consumer. It sends no SMS, so
     * the SMS test below still sees the first.
     */
    @Test
    void failedQueueSetupsEndInOneConsumer() throws Exception {
        String queue = "q.storm.info.ListenerTest";
        channel.queueDeclare(queue, true, false, false, null);
        try (ServerProcess listener = ServerProcess.withPreferences(preferences.replace("CloudTest", "ListenerTest")
                .replace("<report number=\"+48100200300\" level=\"fatal\" />", ""))) {
            listener.awaitLog("CloudMQTT connection failed", 1);
            channel.queueDelete(queue);
            ServerProcess.await(() -> consumers(queue) > 0, "a consumer on " + queue);
            Thread.sleep(2000);
            assertEquals(1, consumers(queue));
        }
    }

    /** The consumers on a queue, 0 while it does not exist. */
    private static int consumers(String queue) throws Exception {
        try (Channel check = amqp.createChannel()) {
            return check.queueDeclarePassive(queue).getConsumerCount();
        } catch (IOException e) {
            return 0;
        }
    }

    /** A theme shared by cached streams: an update, a new default and a deletion reach every stream they concern. */
    @Test
    void themeChangesReachEveryCachedStream() throws Exception {
        List<String> themed = List.of("themed1", "themed2"), plain = List.of("plain1", "plain2");
        for (String key : themed)
            cache(key, "{\"streamKey\":\"" + key + "\",\"themeId\":3,\"theme\":{\"id\":3,\"theme\":\"old\"}}");
        for (String key : plain)
            cache(key, "{\"streamKey\":\"" + key + "\"}");
        try {
            CloudService.themeUpdated(JSON.readValue("{\"id\":3,\"theme\":\"new\"}", Theme.class));
            CloudService.themeNewDefault(JSON.readValue("{\"id\":9,\"theme\":\"default\"}", Theme.class));
            for (String key : themed)
                assertEquals("new", theme(key), key);
            for (String key : plain)
                assertEquals("default", theme(key), key);
            CloudService.themeDeleted(3, JSON.readValue("{\"id\":8,\"theme\":\"other\"}", Theme.class));
            for (String key : themed)
                assertEquals("other", theme(key), key);
        } finally {
            CloudService.getResources().keySet().removeAll(themed);
            CloudService.getResources().keySet().removeAll(plain);
        }
    }

    private static void cache(String key, String stream) throws IOException {
        CloudService.getResources().put(key, new ResourceWrapper(null, JSON.readValue(stream, com.nordara.storm.cloud.models.Stream.class), key));
    }

    private static Object theme(String key) {
        return CloudService.getResources().get(key).getStream().getTheme().getTheme();
    }

    /** A source, target or theme removal that comes after the stream's own removal finds no stream and does nothing. */
    @Test
    void removalsAfterTheStreamDoNothing() throws Exception {
        com.nordara.storm.cloud.models.Stream stream = JSON.readValue("{\"streamKey\":\"gone\",\"themeId\":3,\"theme\":{\"id\":3},"
                + "\"source\":{\"id\":4},\"targets\":[{\"id\":5}]}", com.nordara.storm.cloud.models.Stream.class);
        ResourceWrapper wrapper = new ResourceWrapper(null, stream, "gone");
        wrapper.removeResource(stream);
        wrapper.removeResource(stream.getSource());
        wrapper.removeResource(stream.getTargets().get(0));
        wrapper.removeResource(stream.getTheme());
    }

    /** The cache's two background tasks end when their thread is interrupted while they wait. */
    @Test
    void cacheTasksEndOnInterrupt() throws Exception {
        for (Runnable task : List.of(new CleanOldResourcesTask(), new CheckExpiredResourcesTask())) {
            Thread thread = new Thread(task);
            thread.start();
            while (thread.getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(10);
            thread.interrupt();
            thread.join(5000);
            assertFalse(thread.isAlive(), task.getClass().getSimpleName());
        }
    }

    /** Publishes or unpublishes "relay" in the API's data, tells the server and gives it a second. */
    private static void updateRelay(boolean published) throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(dir.resolve("cloud-data.json").toFile());
        ObjectNode relay = null;
        for (JsonNode stream : data.get("streams"))
            if (stream.get("streamKey").asText().equals("relay"))
                relay = (ObjectNode) stream;
        relay.put("isPublished", published);
        ((ObjectNode) relay.get("source")).put("host", "rtmp://127.0.0.1:" + server.rtmpPort).put("applicationName", "cloud").put("streamName", "abc");
        JSON.writeValue(dir.resolve("cloud-data.json").toFile(), data);
        ObjectNode message = JSON.createObjectNode().put("packetType", "STREAM_UPDATED");
        message.set("cloud", data.get("clouds").get(0));
        message.set("stream", relay);
        channel.basicPublish("ex.storm.cloud", "", null, JSON.writeValueAsBytes(message));
        Thread.sleep(1000);
    }

    /**
     * Runs last: it stops the cloud API. Each publish then fails on a FATAL API error, and the one
     * number configured gets one SMS for the first and none for the second within 60 s.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void apiDownSendsOneSmsPerMinute() throws Exception {
        api.destroy();
        api.waitFor();
        for (String key : List.of("new1", "new2"))
            assertNotEquals(0, publish(key, 1).exit());
        List<String> messages = Files.readAllLines(dir.resolve("sms.log")).stream().filter(line -> line.startsWith("{")).toList();
        assertEquals(1, messages.size(), messages.toString());
        JsonNode sms = JSON.readTree(messages.get(0));
        assertEquals("+48100200300", sms.path("to").asText());
        assertTrue(sms.path("text").asText().startsWith("CloudTest - Cloud API Request Error: new1"), sms.toString());
    }

    /** An ffmpeg publishing test video for a few seconds to the application's stream key. */
    private record Encoder(Process process, Path log) {
        int exit() throws InterruptedException {
            if (!process.waitFor(30, TimeUnit.SECONDS))
                fail("ffmpeg did not end: " + output());
            return process.exitValue();
        }

        String output() {
            try {
                return Files.readString(log);
            } catch (IOException e) {
                return e.toString();
            }
        }

        /** Waits for ffmpeg to print text: "Output #0" once the server started a publish, "Input #0" a play. */
        void await(String text) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!output().contains(text)) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline)
                    fail("no " + text + ": " + output());
                Thread.sleep(100);
            }
        }
    }

    private static Encoder publish(String key, int seconds) throws IOException {
        Path log = dir.resolve("ffmpeg-" + key + "-" + System.nanoTime() + ".log");
        return new Encoder(start(log, "ffmpeg", "-nostdin", "-hide_banner", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-f", "flv",
                server.rtmp("cloud/" + key)), log);
    }

    private static Process start(Path log, String... command) throws IOException {
        return start(new ProcessBuilder(command), log);
    }

    private static Process start(ProcessBuilder builder, Path log) throws IOException {
        Process process = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        processes.add(process);
        return process;
    }

    /** The port a stand-in prints as "listening on PORT" once it serves. */
    private static int listeningPort(String logName) throws Exception {
        Path log = dir.resolve(logName);
        for (int i = 0; i < 100; i++) {
            for (String line : Files.readAllLines(log))
                if (line.startsWith("listening on "))
                    return Integer.parseInt(line.substring("listening on ".length()));
            Thread.sleep(100);
        }
        throw new IllegalStateException("stand-in did not start: " + Files.readString(log));
    }
}
