/*
 * Reads an encoder's RTMP frames and sorts them by type in onSocketMessage. Metadata marks the
 * source PUBLISHED and is forwarded. FCUnpublish and deleteStream end the source. Audio and video
 * are wrapped as FLV packets and sent to the target, the pipeline returned by the stream's
 * attachSource. shutdown and onSocketError both end in delete, which sets isRemoved, drops target
 * and closes the socket. After that, every later frame, error or timer tick does nothing.
 * socketConnection is assigned only in onWrapperAttach, never by the constructor.
 */
package com.nordara.storm.streaming.pipeline.source;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An encoder publishing over RTMP to this server. It takes the connection over from
 * RTMPDefaultWrapper, turns its frames into FLV packets for the stream, and closes the stream's
 * source side when the encoder unpublishes or disconnects.
 */
public class RTMPPublishSource implements ISourcePipeline, ISocketWrapper {

    private int id;
    private Logger logger;
    private ISocketConnection socketConnection;
    private String streamKey;
    private IApplication application;
    /**
     * Set from attachSource and attachTarget, and cleared by delete and detachTarget. Every use
     * checks for null because either of these can run at any time.
     */
    private volatile ITransportPipeline target;
    /**
     * Goes from CONNECTED to PUBLISHED on each metadata frame, then ends as CLOSED through
     * shutdown or ERROR through a socket error.
     */
    private volatile PipelineState state = PipelineState.CONNECTED;
    private BandwidthMeter bwMeter;
    private boolean isAuthorized = false;

    /**
     * Audio and video counts include only valid packets, whether or not a target took them. The
     * current count is also the ID of the next packet. dataPacketCount covers both AMF0 data and
     * command frames.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;

    /**
     * Becomes true in delete and never goes back; isClosed reports it.
     */
    volatile boolean isRemoved = false;
    private long startTime;

    public RTMPPublishSource(ISocketConnection socketConnection, String streamKey, IApplication application, IStreamPipeline videoStream) {
        this.logger = LogManager.getLogger(RTMPPublishSource.class);
        this.streamKey = streamKey;
        this.application = application;
        this.startTime = System.currentTimeMillis();
        this.bwMeter = new BandwidthMeter();
        // The source is attached before the socket wrapper, so target already exists when frames
        // start arriving.
        this.target = videoStream.attachSource(this);
        socketConnection.attachSocketWrapper(this);
    }

    @Override
    public void onWrapperAttach(ISocketConnection connection) {
        this.socketConnection = connection;
    }

    @Override
    public void onSocketMessage(IFramedata frame) {
        if (isRemoved)
            return;

        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;
        // Bytes are counted before the type switch, so ignored and default frame types still count
        // toward bandwidth.
        bwMeter.addReceivedBytes(frame.getPayloadData().capacity());

        switch (rtmpFrame.getRTMPFrameType()) {
            case DATA_AMF0:
                dataPacketCount++;
                parseAMF0Data((RTMPDataAMF0Frame) rtmpFrame);
                break;
            case COMMAND_AMF0:
                dataPacketCount++;
                String command = (String) ((RTMPCommandAMF0Frame) rtmpFrame).getCommand().get(0);
                if (command.equals("FCUnpublish") || command.equals("deleteStream")) {
                    logger.info("Stream \"" + streamKey + "\" has been unpublished by its encoder (" + command + ")");
                    // shutdown runs only once, so an encoder sending both FCUnpublish and
                    // deleteStream reports CLOSED once.
                    shutdown();
                }
                break;
            case AUDIO:
                FLVAudioPacket audio = new FLVAudioPacket((RTMPAudioFrame) rtmpFrame);
                // The ID is the count of valid packets so far, so a damaged packet and the one
                // after it share an ID. If packets 0 and 1 are valid, the damaged third gets ID 2
                // and is not counted, and the fourth also gets 2.
                audio.setID(audioPacketCount);
                onAudioPacket(audio);
                break;
            case VIDEO:
                FLVVideoPacket video = new FLVVideoPacket((RTMPVideoFrame) rtmpFrame);
                video.setID(videoPacketCount);
                onVideoPacket(video);
                break;
            default:
                break;
        }
    }

    /**
     * Encoders send "@setDataFrame", "onMetaData", {..}; some send "onMetaData", {..}.
     */
    @SuppressWarnings("unchecked")
    private void parseAMF0Data(RTMPDataAMF0Frame frame) {
        List<Object> object = frame.getObject();
        // indexOf handles both layouts. With ["@setDataFrame", "onMetaData", {..}], index is 1 and
        // the map is at 2. With ["onMetaData", {..}], index is 0 and the map is at 1.
        int index = object.indexOf("onMetaData");
        if (index < 0 || index + 1 >= object.size())
            return;

        logger.info("MetaData has arrived for \"" + streamKey + "\"");
        StreamMetaData metaData = new StreamMetaData();
        // The entry after "onMetaData" must be a HashMap, or this cast throws ClassCastException.
        metaData.parse((HashMap<String, Object>) object.get(index + 1));

        // State changes and the target hears PUBLISHED before the metadata itself is forwarded.
        // This repeats for every metadata frame.
        state = PipelineState.PUBLISHED;
        if (target != null)
            target.onSourceStateChange(PipelineState.PUBLISHED);
        onMetadata(metaData);
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // A damaged packet is neither forwarded nor counted.
        if (!videoPacket.isValid()) {
            logger.warn("Stream \"" + streamKey + "\" - Video Packet ID: " + videoPacketCount + " is damaged");
            return;
        }
        if (target != null && !target.isClosed())
            target.onVideoPacket(videoPacket);
        // The count increases even when there is no open target to receive the packet.
        videoPacketCount++;
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (!audioPacket.isValid()) {
            logger.warn("Stream \"" + streamKey + "\" - Audio Packet ID: " + audioPacketCount + " is damaged");
            return;
        }
        if (target != null && !target.isClosed())
            target.onAudioPacket(audioPacket);
        audioPacketCount++;
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        if (target != null && !target.isClosed())
            target.onMetadata(metaData);
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("Socket closed for publisher of \"" + streamKey + "\" (remote: " + remote + ")");
        shutdown();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {
    }

    @Override
    public void onSocketError(Exception e) {
        // Reports ERROR and calls delete directly. A later onSocketClose then finds isRemoved set,
        // so CLOSED never overwrites ERROR.
        if (isRemoved)
            return;
        logger.info("Socket closed due to error for publisher of \"" + streamKey + "\"", e);
        state = PipelineState.ERROR;
        if (target != null)
            target.onSourceStateChange(PipelineState.ERROR);
        delete();
    }

    /**
     * Tells the stream its source is closed, then closes the connection. Only the first call
     * does anything.
     */
    @Override
    public synchronized void shutdown() {
        if (isRemoved)
            return;

        state = PipelineState.CLOSED;
        if (target != null)
            target.onSourceStateChange(PipelineState.CLOSED);
        delete();
    }

    private synchronized void delete() {
        // isRemoved is set first, so frames arriving during teardown are dropped.
        isRemoved = true;
        target = null;
        if (bwMeter != null)
            bwMeter.destroy();
        // When the close came from the socket itself, it is already closed or closing and is not
        // closed again.
        if (socketConnection != null && !socketConnection.isClosed() && !socketConnection.isClosing())
            socketConnection.close();
    }

    public void setIfAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.RTMP_SERVER;
    }

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.SOURCE;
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
        return dataPacketCount;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public boolean isClosed() {
        return isRemoved;
    }

    @Override
    public void makeError() {
    }

    @Override
    public IApplication getApplication() {
        return application;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * This is the head of the chain: it has no upstream, so getSource is null and the source-side
     * calls below do nothing.
     */
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return null;
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
    }

    @Override
    public void detachSource() {
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
        target = pipeline;
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
        // Clears target whichever pipeline is passed.
        target = null;
    }

    /**
     * No cache or metadata is kept here, so callers get null.
     */
    @Override
    public MediaCache getMediaCache() {
        return null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return null;
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        // The meter is destroyed in delete, so timer ticks stop reaching it once the source is
        // removed.
        if (bwMeter != null && !isRemoved)
            bwMeter.onTimerNotify();
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) {
    }

    @Override
    public boolean isInternal() {
        // The publisher is an external encoder rather than a stream created inside the server.
        return false;
    }
}
