/*
 * Core contract for a pipeline in the media graph: each has an integer ID, a source set through
 * attachSource, and targets added or removed one at a time. Video, audio, data and metadata arrive
 * through the on-callbacks. It also exposes a media cache and stream metadata, reacts to source
 * state changes, statistics timer events and subscription notices, and says whether it is
 * internal.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;

public interface ITransportPipeline extends IAbstractPipeline {

    void setID(int value);

    int getID();

    ITransportPipeline attachSource(ITransportPipeline pipeline);

    ITransportPipeline getSource();

    void onSourceStateChange(PipelineState state);

    void detachSource();

    public void onVideoPacket(IVideoPacket videoMessage);

    public void onAudioPacket(IAudioPacket audioMessage);

    public void onDataPacket(IDatapacket dataMessage);

    public void onMetadata(StreamMetaData metaData);

    void attachTarget(ITransportPipeline pipeline);

    void detachTarget(ITransportPipeline pipeline);

    MediaCache getMediaCache();

    StreamMetaData getStreamMetaData();

    void onStatTimerEvent(StatEventType eventType);

    void onSubscriptionUpdate(INotification notification);

    boolean isInternal();
}
