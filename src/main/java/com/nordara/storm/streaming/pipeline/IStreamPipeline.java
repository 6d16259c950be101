/*
 * Contract for a stream pipeline: a transport pipeline that holds the stream's keys, optional
 * parameters, auth data and sub-streams, tracks connected viewers, and lets output pipelines
 * subscribe or unsubscribe. State listeners can be registered and removed, and the pipeline takes
 * publish start and stop notices and sub-stream state updates. It also offers a timed poll for the
 * next media packet and an audio time chain.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.pipeline.listeners.IStreamStateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStreamType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public interface IStreamPipeline extends ITransportPipeline {

    Iterator<ITransportPipeline> getCopyOfConnectedViewers();

    ITransportPipeline getViewerConnectionByID(int id);

    void setState(PipelineState state);

    int getViewersOnlineCount();

    String getStreamKey();

    String getOriginalStreamKey();

    HashMap<String, Object> getOptParameters();

    HashMap<String, SubVideoStream> getSubStreamsMap();
    /**
     * Callback through which a sub-stream reports its new pipeline state to this stream.
     */
    void onSubStreamStateUpdate(IStreamPipeline subStream, PipelineState pipelineState);

    void setAuthData(AuthData authData);
    AuthData getAuthData();

    VideoStreamType getVideoStreamType();

    IMediaPacket getMediaPacketFromBuffer(long pollDelay, TimeUnit timeUnit) throws InterruptedException;

    void subscribe(IOutputPipeline outputPipeline);

    void unsubscribe(IOutputPipeline outputPipeline);

    void onPublishStateChange(boolean startPublish);

    void registerStateListener(IStreamStateListener listener);

    void initialize();

    boolean unregisterStateListener(IStreamStateListener listener);

    TimeChain getAudioTimeChain();
}
