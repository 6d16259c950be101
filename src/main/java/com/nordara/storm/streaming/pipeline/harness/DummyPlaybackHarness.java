/*
 * Media reaches a simulated viewer through onVideoPacket and onAudioPacket once the constructor
 * has made it a target of the stream. Its bytes are added to both its own meter and the
 * simulator's meter, but only while it is PUBLISHED. The state field is the single shutdown
 * switch: shutdown moves it to CLOSED, after which no more bytes are counted, isClosed is true and
 * repeated calls return at once. Everything an output would send to a client (queues, frames,
 * pause and play) does nothing.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.simulator.DummySimulator;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A simulated viewer of DummySimulator: it attaches to the stream, counts the bytes it would be
 * sent, and detaches when its lifespan is over (checked on the stream's stat timer) or the stream
 * closes.
 */
public class DummyPlaybackHarness implements IOutputPipeline {

    private int id;
    /**
     * Gets this harness's byte counts and, on shutdown, the death notice.
     */
    private final DummySimulator simulator;
    private final IStreamPipeline videoStream;
    private final long endTime;
    private final long startTime;
    private final BandwidthMeter bwMeter = new BandwidthMeter();
    /**
     * Volatile because packet threads read it while shutdown writes it.
     */
    private volatile PipelineState state = PipelineState.PUBLISHED;
    /**
     * These count every packet delivered, even after shutdown; only the byte counting checks the
     * state.
     */
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;

    public DummyPlaybackHarness(int id, DummySimulator simulator, IStreamPipeline videoStream, int lifespan) {
        this.id = id;
        this.simulator = simulator;
        this.videoStream = videoStream;
        this.startTime = System.currentTimeMillis();
        // The lifespan is in seconds and is multiplied as a long. For example, a lifespan of 30
        // gives startTime + 30000 ms.
        this.endTime = startTime + lifespan * 1000L;
        // Attached last, after every field is set, so a packet arriving at once finds a ready
        // object.
        videoStream.attachTarget(this);
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        videoPacketCount++;
        countBytes(videoPacket);
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        audioPacketCount++;
        countBytes(audioPacket);
    }

    private void countBytes(IMediaPacket packet) {
        if (state.equals(PipelineState.PUBLISHED)) {
            // Counts payload bytes only, with no framing overhead, since nothing is actually sent.
            bwMeter.addReceivedBytes(packet.getPayloadSize());
            simulator.getBWMeter().addReceivedBytes(packet.getPayloadSize());
        }
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        // The lifespan is checked only on stat timer ticks, so the harness can run past endTime
        // until the next tick; the event type is ignored.
        if (System.currentTimeMillis() >= endTime)
            shutdown();
        else
            bwMeter.onTimerNotify();
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        // Other states, such as UNPUBLISHED, leave the harness attached.
        if (newState == PipelineState.CLOSING || newState == PipelineState.CLOSED)
            shutdown();
    }

    @Override
    public synchronized void shutdown() {
        // The method is synchronized and returns early once CLOSED, so it runs once even when
        // lifespan expiry, stream close and detachSource race.
        if (state == PipelineState.CLOSED)
            return;
        state = PipelineState.CLOSED;
        // Detaching comes first so no more packets arrive while the meter is destroyed and the
        // simulator is told.
        videoStream.detachTarget(this);
        bwMeter.destroy();
        simulator.onDummyDeath(this);
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long pollDelay, TimeUnit timeUnit) {
        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        return null;
    }

    @Override
    public void sendPacket(ByteBuffer packet) {
    }

    @Override
    public HarnessType getHarnessType() {
        // Reports WEBSOCKET, while getSocketConnection still returns null.
        return HarnessType.WEBSOCKET;
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void play() {
    }

    @Override
    public void setID(int value) {
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline pipeline) {
        // The source is fixed at construction, so attaching another one changes nothing.
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return videoStream;
    }

    @Override
    public void detachSource() {
        // Detaching the source ends the dummy entirely.
        shutdown();
    }

    @Override
    public void onDataPacket(IDatapacket dataMessage) {
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
    }

    @Override
    public MediaCache getMediaCache() {
        return null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Metadata and application both come from the stream it watches.
        return videoStream.getStreamMetaData();
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) {
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return state;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public int getVideoPacketCount() {
        return videoPacketCount;
    }

    @Override
    public int getAudioPacketCount() {
        return audioPacketCount;
    }

    @Override
    public int getDataPacketCount() {
        return 0;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return null;
    }

    @Override
    public boolean isClosed() {
        // True exactly after shutdown has run.
        return state == PipelineState.CLOSED;
    }

    @Override
    public void makeError() {
    }

    @Override
    public IApplication getApplication() {
        return videoStream.getApplication();
    }
}
