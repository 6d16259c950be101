/*
 * Runs the server's Main in a child JVM, using the test's own java command and class path.
 * configRootDIR points to a new temp folder, and rtmpPort and wsPort are two ports found free when
 * the instance is made. start() launches it with all output in server.log and blocks until both
 * ports accept connections. stop and close end it, and close also deletes the folder. The static
 * helpers start ffmpeg and ffprobe, poll conditions, and copy an application block in config text;
 * the other test classes share them.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * The real server (com.nordara.storm.Main) in a JVM of its own, on a temp folder and free ports,
 * and the ffmpeg and HTTP calls the tests make against it.
 */
public class ServerProcess implements AutoCloseable {

	/**
	 * Authorization header value for the control panel pages, which answer 401 without it.
	 */
	public static final String ADMIN = "Basic YWRtaW46YWRtaW4="; // admin:admin

	public final Path dir;
	/**
	 * Chosen once per instance, so the restart in the constructor reuses the same two ports.
	 */
	public final int rtmpPort = freePort();
	public final int httpPort = freePort();
	private final String[] arguments;
	private Process process;
	private final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Starts the server; with a config edit, a first start writes the default preferences.xml,
	 * which the edit then changes before the real start.
	 */
	public ServerProcess(UnaryOperator<String> configEdit, String... extraArguments) throws Exception {
		// The private constructor only makes the folder and keeps the arguments; start() then runs
		// on an empty folder, so Main writes its defaults there.
		this(extraArguments);
		start();
		if (configEdit != null) {
			// The server is stopped before the edit so the second start reads the edited text
			// rather than the text it started with.
			stop(process);
			Path preferences = dir.resolve("config/preferences.xml");
			Files.writeString(preferences, configEdit.apply(Files.readString(preferences)));
			start();
		}
	}

	private ServerProcess(String[] arguments) throws IOException {
		// Each instance owns its own folder; close deletes it with everything in it.
		dir = Files.createTempDirectory("storm");
		this.arguments = arguments;
	}

	/** Starts the server once on these preferences, their $rtmpPort and $wsPort filled in with its ports. */
	public static ServerProcess withPreferences(String preferences) throws Exception {
		ServerProcess server = new ServerProcess(new String[0]);
		// createDirectories returns the config folder; the placeholders are replaced as plain
		// text, so every $rtmpPort and $wsPort gets this instance's port.
		Files.writeString(Files.createDirectories(server.dir.resolve("config")).resolve("preferences.xml"),
				preferences.replace("$rtmpPort", "" + server.rtmpPort).replace("$wsPort", "" + server.httpPort));
		server.start();
		return server;
	}

	private void start() throws Exception {
		// Uses the running JVM's executable when ProcessHandle reports it, otherwise "java" from
		// the PATH, with the same class path, so the child loads the same classes as the tests;
		// extra arguments are appended after these.
		ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("java.class.path"), "com.nordara.storm.Main", "configRootDIR=" + dir, "rtmpPort=" + rtmpPort,
				"wsPort=" + httpPort);
		for (String argument : arguments)
			builder.command().add(argument);
		// stdout and stderr both go to server.log, which log() and awaitLog read.
		process = builder.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		// Both ports must accept a TCP connect; await fails the test after 30 s.
		await(() -> listening(rtmpPort) && listening(httpPort), "the server to listen");
	}

	/** Ends the process (the server, or a publisher left running), waiting up to 10 s for it. */
	public static void stop(Process process) throws InterruptedException {
		if (process != null) {
			// destroy asks the process to end; if it is still running after 10 s, the method
			// returns anyway without forcing it.
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Override
	public void close() throws Exception {
		stop(process);
		try (var files = Files.walk(dir)) {
			// Reverse path order puts children before their parents, so each folder is already
			// empty when its turn comes; a failed File.delete is ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	public String log() throws IOException {
		return Files.readString(dir.resolve("server.log"));
	}

	/** Waits until the server log holds the text at least count times. */
	public void awaitLog(String text, int count) throws Exception {
		// split with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts: with
		// count 1, two parts mean one occurrence. The text is treated as a regular expression.
		await(() -> log().split(text, -1).length > count, "\"" + text + "\" in the log");
	}

	public String rtmp(String path) {
		return "rtmp://127.0.0.1:" + rtmpPort + "/" + path;
	}

	public HttpResponse<String> get(String path, String authorization) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
				.timeout(Duration.ofSeconds(10));
		// A null authorization sends no header, which the control panel answers with 401.
		if (authorization != null)
			request.header("Authorization", authorization);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An ffmpeg publisher: a test picture in H.264 and a tone in AAC, at real speed. */
	public static Process publish(String url, String size, int seconds) throws IOException {
		// -re reads the input at its native rate, so a publish of n seconds takes about n seconds;
		// -g 25 at 25 fps puts a key frame every second.
		return new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25", "-f",
				"lavfi", "-i", "sine", "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac", "-t",
				String.valueOf(seconds), "-f", "flv", url).redirectErrorStream(true).start();
	}

	/** Waits for the process and returns its exit code, then its output. */
	public static String result(Process process) throws Exception {
		// Fails the test if the process is still running after 60 s.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "process did not end");
		// A success gives "0 " followed by the output, which callers check with startsWith.
		return process.exitValue() + " " + new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** ffprobe's exit code, then codec, width, height and duration of each stream it finds. */
	public static String probe(String target) throws Exception {
		// csv=p=0 prints one line per stream with the bare values, e.g. "h264,640,360,..." for
		// video.
		return result(new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,duration",
				"-of", "csv=p=0", target).redirectErrorStream(true).start());
	}

	/** Polls the condition for up to 30 s; an IOException (not listening, no log yet) counts as false. */
	public static void await(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.call())
					return;
			} catch (IOException e) {
				// not yet
			}
			// The deadline is checked only after a false result, so a condition that turns true on
			// the last call still passes.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	public static boolean listening(int port) {
		// Only a completed TCP connect counts; the socket is closed at once.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The config with a copy of its first application, "live", named "live2" and changed by the edit. */
	public static String withLive2(String config, UnaryOperator<String> edit) {
		// to ends at the first closing tag, which belongs to live because live is the first
		// application; the changed copy is inserted right after it.
		int from = config.indexOf("<Application name=\"live\""), to = config.indexOf("</Application>") + "</Application>".length();
		String live2 = edit.apply(config.substring(from, to).replace("name=\"live\"", "name=\"live2\""));
		return config.substring(0, to) + live2 + config.substring(to);
	}

	public static int freePort() {
		// Port 0 lets the OS pick a free port; it is released when the socket closes, before the
		// server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
