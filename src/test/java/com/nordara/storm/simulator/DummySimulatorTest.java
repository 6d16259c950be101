package com.nordara.storm.simulator;

import static com.nordara.storm.ServerProcess.await;
import static com.nordara.storm.ServerProcess.freePort;
import static com.nordara.storm.ServerProcess.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.storm.Main;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load simulator on a server running in this test's JVM: its dummy viewers join a published
 * stream, count as its viewers, are found by their ids, and leave when the stream ends.
 */
class DummySimulatorTest {

	@TempDir
	Path dir;

	@Test
	void dummyViewersCountWhileTheStreamRuns() throws Exception {
		int rtmpPort = freePort();
		Main.main(new String[] { "configRootDIR=" + dir, "rtmpPort=" + rtmpPort, "wsPort=" + freePort() });
		Process publisher = publish("rtmp://127.0.0.1:" + rtmpPort + "/live/t1", "320x240", 4);
		IApplication live = ApplicationManager.get("live");
		await(() -> live.getStreamByStreamKey("t1") != null
				&& live.getStreamByStreamKey("t1").getState() == PipelineState.PUBLISHED, "t1 to be published");
		IStreamPipeline stream = live.getStreamByStreamKey("t1");

		new DummySimulator(live, 3, 2, 5, 12);
		await(() -> stream.getViewersOnlineCount() == 2, "two dummy viewers");
		assertEquals(2, stream.getViewerConnectionByID(2).getID());
		publisher.waitFor();
		await(() -> stream.getViewersOnlineCount() == 0, "the dummies to leave");
	}
}
