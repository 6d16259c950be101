/*
 * Uses one server whose preferences gain a live2 copy that forbids stream overwrite. Four ffmpeg
 * publishers of decreasing length then start one after another, each step waiting for a log line
 * counted with awaitLog. The 20 s first publisher keeps t1 running while a second publish of t1
 * takes it over. t2 and t3 in live2 ask for the second and third transcoding tasks.
 */
package com.nordara.storm.ffmpeg;

import static com.nordara.storm.ServerProcess.ADMIN;
import static com.nordara.storm.ServerProcess.probe;
import static com.nordara.storm.ServerProcess.publish;
import static com.nordara.storm.ServerProcess.result;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.ServerProcess;

import org.junit.jupiter.api.Test;

/**
 * Live transcoding with the default config (preset 360p) and Debian's ffmpeg: a published stream
 * gets its t1_360p sub-stream, again when a new publisher takes the key over, also in an
 * application that allows no overwrite (live2), and the developer licence allows two tasks.
 */
class TranscodingTest {

	@Test
	void publishedStreamGetsItsSubStreamAgainAfterARepublishAndAThirdTaskIsRefused() throws Exception {
		try (ServerProcess server = new ServerProcess(config -> ServerProcess.withLive2(config,
				live2 -> live2.replace("<AllowStreamOverwrite>true", "<AllowStreamOverwrite>false")))) {
			Process first = publish(server.rtmp("live/t1"), "1280x720", 20);
			server.awaitLog("Stream \"t1_360p\" is now streaming & published", 1);
			String probed = probe(server.rtmp("live/t1_360p"));
			// Whatever the source size, the sub-stream must be H.264 at 800x360.
			assertTrue(probed.startsWith("0 ") && probed.contains("h264,800,360"), probed);
			assertTrue(server.get("/cpanel/transcoding", ADMIN).body().contains("t1_360p"));

			Process again = publish(server.rtmp("live/t1"), "320x240", 8);
			// A count of 2 waits for the second announcement of t1_360p, made for the new
			// publisher of t1.
			server.awaitLog("Stream \"t1_360p\" is now streaming & published", 2);
			Process second = publish(server.rtmp("live2/t2"), "320x240", 6);
			server.awaitLog("Stream \"t2_360p\" is now streaming & published", 1);
			Process third = publish(server.rtmp("live2/t3"), "320x240", 2);
			server.awaitLog("Max transcoding task has been reached!", 1);
			// Each publisher is waited for, up to 60 s, so none outlives the server; their exit
			// codes are not checked.
			for (Process publisher : new Process[] { third, second, again, first })
				result(publisher);
		}
	}
}
