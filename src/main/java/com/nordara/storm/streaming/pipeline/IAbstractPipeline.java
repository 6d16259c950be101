/*
 * Base contract shared by every pipeline: its type, state and start time, per-kind packet
 * counters, a bandwidth meter, the socket connection and owning application, plus shutdown and
 * error signalling. ITransportPipeline builds on it.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.meter.BandwidthMeter;

public interface IAbstractPipeline {

    public PipelineType getPipelineType();

    public PipelineState getState();

    public long getStartTime();

    public BandwidthMeter getBWMeter();

    public int getVideoPacketCount();

    public int getAudioPacketCount();

    public int getDataPacketCount();

    public ISocketConnection getSocketConnection();

    public boolean isClosed();

    public void shutdown();

    public void makeError();

    public IApplication getApplication();

}
