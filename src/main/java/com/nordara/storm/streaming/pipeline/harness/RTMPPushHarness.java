package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pushes a stream to another RTMP server, the mirror of RTMPPullSource: a publishing client
 * (connect, releaseStream, FCPublish, createStream, publish) that, once the server answers
 * NetStream.Publish.Start, is attached to the stream as an output. From the next key frame on it
 * sends the metadata, the cached sequence headers and every packet, with timestamps counted from
 * that key frame. The packets wait in a VAMediaBuffer that a HarnessWriter on the worker pool
 * drains, so a slow server holds up only its own push; frames go out through the client's own
 * sendFrame, so the writer queue stays empty.
 */
public class RTMPPushHarness extends AbstractRTMPSocketClient implements IOutputPipeline {

    private static final int COMMAND_CSID = 3, AUDIO_CSID = 4, DATA_CSID = 5, VIDEO_CSID = 6, PUBLISH_CSID = 8;

    private int id;
    private Logger logger;
    private volatile PipelineState state = PipelineState.INITIALIZED;
    private IStreamPipeline stream;
    private BandwidthMeter bwMeter = new BandwidthMeter();
    private VAMediaBuffer mediaBuffer = new VAMediaBuffer(this);
    private HarnessWriter writer = new HarnessWriter(this);
    private int publishStreamID = 1;
    private long startTime;

    /**
     * Null until the first key frame; packets before it are dropped.
     */
    private volatile Integer baseTimestamp;
    private int lastVideoTimestamp = 0;
    private int lastAudioTimestamp = 0;
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private volatile boolean isRemoving = false;

    public RTMPPushHarness(String host, String applicationName, String streamName, IStreamPipeline stream) {
        logger = LogManager.getLogger(RTMPPushHarness.class);
        logger.info("Creating new RTMP Push Client: \"" + stream.getStreamKey() + "\" to \"" + host + "/" + applicationName + "/" + streamName + "\"");
        this.stream = stream;
        startTime = System.currentTimeMillis();
        try {
            create(new URI(host), applicationName, streamName);
        } catch (URISyntaxException e) {
            logger.error("Error while creating new RTMP Push Client: \"" + host + "/" + applicationName + "/" + streamName + "\"", e);
        }
    }

    /**
     * Starts the client on its own thread, as RTMPPullSource.createWithNoAuth does; host is
     * rtmp://host[:port].
     */
    public static RTMPPushHarness create(String host, String applicationName, String streamName, IStreamPipeline stream) {
        RTMPPushHarness pushHarness = new RTMPPushHarness(host, applicationName, streamName, stream);
        Thread clientThread = new Thread(pushHarness);
        clientThread.setName("RTMPPush Client");
        clientThread.start();
        return pushHarness;
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
        state = PipelineState.CONNECTING;
        sendFrame(RTMPAuthFrameBuilder.createAMF0PushConnect(applicationName, getRemoteSocketAddress().getHostString(), getRemoteSocketAddress().getPort(), COMMAND_CSID, 0));
    }

    @Override
    public void onMessage(IRTMPFrame frame) {
        if (isRemoving || !(frame instanceof RTMPCommandAMF0Frame))
            return;

        List<Object> command = ((RTMPCommandAMF0Frame) frame).getCommand();
        Object info = command.size() > 3 ? command.get(3) : null;
        String code = info instanceof Amf0Object ? (String) ((Amf0Object) info).get("code") : null;

        // connect's success asks for a stream; the createStream result (transaction 4) carries its
        // ID, which publish uses; Publish.Start attaches the output. Any error ends the push.
        if (command.get(0).equals("_result") && state.equals(PipelineState.CONNECTING) && "NetConnection.Connect.Success".equals(code)) {
            state = PipelineState.CONNECTED;
            sendFrame(RTMPAuthFrameBuilder.releasesStreamFrame(streamKey, COMMAND_CSID, 0));
            sendFrame(RTMPAuthFrameBuilder.fcPublishFrame(streamKey, COMMAND_CSID, 0));
            sendFrame(RTMPAuthFrameBuilder.createStreamFrame(COMMAND_CSID, 0));
        } else if (command.get(0).equals("_result") && state.equals(PipelineState.CONNECTED) && ((Number) command.get(1)).intValue() == 4 && info instanceof Number) {
            publishStreamID = ((Number) info).intValue();
            sendFrame(RTMPAuthFrameBuilder.publishFrame(streamKey, applicationName, PUBLISH_CSID, publishStreamID));
        } else if (command.get(0).equals("onStatus") && "NetStream.Publish.Start".equals(code)) {
            logger.info("Pushing \"" + stream.getStreamKey() + "\" as \"" + applicationName + "/" + streamKey + "\" has started");
            state = PipelineState.PUBLISHED;
            stream.attachTarget(this);
        } else if (command.get(0).equals("_error") || (info instanceof Amf0Object && "error".equals(((Amf0Object) info).get("level")))) {
            logger.warn("Push of \"" + stream.getStreamKey() + "\" has been refused: " + code);
            shutdown();
        }
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        if (!state.equals(PipelineState.PUBLISHED))
            return;
        if (baseTimestamp == null) {
            if (!videoPacket.getVideoFrameType().equals(VideoFrameType.KEYFRAME))
                return;
            baseTimestamp = videoPacket.getTimestamp();
            MediaCache mediaCache = stream.getMediaCache();
            if (getStreamMetaData() != null)
                onMetadata(getStreamMetaData());
            if (mediaCache.getVideoSeqHeader() != null)
                mediaBuffer.add(mediaCache.getVideoSeqHeader().copy());
            if (mediaCache.getAudioSeqHeader() != null)
                mediaBuffer.add(mediaCache.getAudioSeqHeader().copy());
        }
        videoPacketCount++;
        mediaBuffer.add(videoPacket);
        wakeWriter();
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (!state.equals(PipelineState.PUBLISHED) || baseTimestamp == null)
            return;
        audioPacketCount++;
        mediaBuffer.add(audioPacket);
        wakeWriter();
    }

    private synchronized void wakeWriter() {
        if (writer.isRunning())
            return;
        writer.setRunning();
        ThreadPoolManager.getWorkerThreads().execute(writer);
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        int timestamp = rebase(videoPacket);
        push(new RTMPVideoFrame(payload(videoPacket), VIDEO_CSID, timestamp, timestamp - lastVideoTimestamp));
        lastVideoTimestamp = timestamp;
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        int timestamp = rebase(audioPacket);
        push(new RTMPAudioFrame(payload(audioPacket), AUDIO_CSID, timestamp, timestamp - lastAudioTimestamp));
        lastAudioTimestamp = timestamp;
    }

    private int rebase(IMediaPacket packet) {
        return packet.getTimestamp() == null ? 0 : Math.max(0, packet.getTimestamp() - baseTimestamp);
    }

    /**
     * The encoder reads a payload from position 0 to its capacity.
     */
    private static ByteBuffer payload(IMediaPacket packet) {
        ByteBuffer payload = packet.getPayload();
        payload.position(0);
        return payload;
    }

    private void push(IRTMPFrame frame) {
        if (isRemoving || isClosing() || isClosed())
            return;
        frame.setStreamID(publishStreamID);
        bwMeter.addReceivedBytes(frame.getPayloadData() != null ? frame.getPayloadData().capacity() : 0);
        sendFrame(frame);
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        if (baseTimestamp != null)
            push(RTMPPlaybackBuilder.createMetaData(metaData, DATA_CSID, publishStreamID));
    }

    /**
     * The push ends with its stream.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {
        if (newState.equals(PipelineState.CLOSING) || newState.equals(PipelineState.CLOSED))
            shutdown();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Push of \"" + stream.getStreamKey() + "\" to \"" + applicationName + "/" + streamKey + "\" closed (remote: " + remote + ")");
        shutdown();
    }

    @Override
    public void onError(Exception e) {
        logger.error("Push of \"" + stream.getStreamKey() + "\" to \"" + applicationName + "/" + streamKey + "\" failed", e);
        state = PipelineState.ERROR;
        shutdown();
    }

    /**
     * Runs once: detaches from the stream and closes the socket.
     */
    @Override
    public void shutdown() {
        if (isRemoving)
            return;
        isRemoving = true;
        if (!state.equals(PipelineState.ERROR))
            state = PipelineState.CLOSED;
        stream.detachTarget(this);
        writer.shutdown();
        mediaBuffer.destory();
        if (!isClosing() && !isClosed())
            close();
        if (bwMeter != null)
            bwMeter.destroy();
        bwMeter = null;
    }

    @Override
    public HarnessType getHarnessType() { return HarnessType.RTMP_PUSH; }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long pollDelay, TimeUnit timeUnit) throws InterruptedException {
        return isRemoving ? null : mediaBuffer.poll(pollDelay, timeUnit);
    }

    @Override
    public ByteBuffer getPacketFromQueue() { return null; }

    @Override
    public void sendPacket(ByteBuffer packet) { send(packet); }

    @Override
    public void pause() { }

    @Override
    public void play() { }

    @Override
    public void onDataPacket(IDatapacket dataPacket) { }

    @Override
    public void setID(int id) { this.id = id; }

    @Override
    public int getID() { return id; }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) { return this; }

    @Override
    public ITransportPipeline getSource() { return stream; }

    @Override
    public void detachSource() { }

    @Override
    public void attachTarget(ITransportPipeline pipeline) { }

    @Override
    public void detachTarget(ITransportPipeline pipeline) { }

    @Override
    public MediaCache getMediaCache() { return stream.getMediaCache(); }

    @Override
    public StreamMetaData getStreamMetaData() { return stream.getStreamMetaData(); }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        if (bwMeter != null)
            bwMeter.onTimerNotify();
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) { }

    @Override
    public boolean isInternal() { return false; }

    @Override
    public PipelineType getPipelineType() { return PipelineType.OUTPUT; }

    @Override
    public PipelineState getState() { return state; }

    @Override
    public long getStartTime() { return startTime; }

    @Override
    public BandwidthMeter getBWMeter() { return bwMeter; }

    @Override
    public int getVideoPacketCount() { return videoPacketCount; }

    @Override
    public int getAudioPacketCount() { return audioPacketCount; }

    @Override
    public int getDataPacketCount() { return 0; }

    @Override
    public ISocketConnection getSocketConnection() { return this; }

    @Override
    public void makeError() { }

    @Override
    public IApplication getApplication() { return stream.getApplication(); }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) { }

    @Override
    public void dispatchEvent(SocketEventType event) { }
}
