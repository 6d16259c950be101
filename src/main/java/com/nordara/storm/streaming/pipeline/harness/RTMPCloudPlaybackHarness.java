/*
 * Behaves exactly like RTMPPlaybackHarness except that pushStatData does nothing, so neither the
 * periodic VIEWER_UPDATE packages nor the final VIEWER_END one reach the application.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

/**
 * RTMP playback of a cloud stream. Such a client (a transcoder or a restream) is not one of the
 * cloud's viewers, so, as CloudVideoStream leaves it out of its viewer count, it sends no viewer
 * stats either.
 */
public class RTMPCloudPlaybackHarness extends RTMPPlaybackHarness {

    public RTMPCloudPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application) {
        super(socketConnection, videoStream, application);
    }

    @Override
    protected void pushStatData(boolean isFinal) {
    }
}
