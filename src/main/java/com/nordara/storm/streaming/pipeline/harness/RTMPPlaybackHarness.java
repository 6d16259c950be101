/*
 * For each RTMP viewer, the stream calls onVideoPacket and onAudioPacket, which queue packets in
 * the VAMediaBuffer and wake the writer. getMediaPacketFromBuffer hands queued packets out;
 * createVideoPacket and createAudioPacket turn them into frames in the RTMPWriterBuffer;
 * getPacketFromQueue and sendPacket move those bytes to the socket. Status frames from the
 * constructor and the metadata from prime share that writer buffer, so they leave in order ahead
 * of the media. isRemoved is a one-way end flag checked at every entry point and set only in
 * shutdown. Media flows only while state is PUBLISHED and after priming.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.RTMPWriterBuffer;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An RTMP client playing a stream. It takes the connection over from RTMPDefaultWrapper, answers
 * the play with the play statuses, then sends the metadata, the sequence headers and the frames
 * from the last key frame on, with timestamps starting at 0. Media goes through a VAMediaBuffer,
 * and a HarnessWriter turns it into RTMP frames on the worker pool.
 */
public class RTMPPlaybackHarness implements IOutputPipeline, ISocketWrapper {

    /**
     * Fixed values written into every play and unpublish status message; all media goes out on
     * message stream STREAM_ID.
     */
    private static final int CLIENT_ID = 448299570;
    private static final int STREAM_ID = 1;
    /**
     * Commands and data, audio and video each go on their own chunk stream.
     */
    private static final int DATA_CSID = 5;
    private static final int AUDIO_CSID = 10;
    private static final int VIDEO_CSID = 12;

    private int id = 0;
    private Logger logger;
    private ISocketConnection socketConnection;
    private IStreamPipeline videoStream;
    private IApplication application;
    /**
     * Starts as the stream's state; it is volatile because source state changes and pause or play
     * write it while packet threads read it.
     */
    private volatile PipelineState state;
    /**
     * Read once in the constructor and used in log lines and viewer stats.
     */
    private String ipAddress;
    private long startTime;

    private VAMediaBuffer mediaBuffer;
    private RTMPWriterBuffer writerBuffer;
    private HarnessWriter harnessWriter;
    private final Lock writerLock = new ReentrantLock();
    private BandwidthMeter bwMeter;
    /**
     * Created on the first pushStatData; whether it exists tells shutdown if a final VIEWER_END is
     * due.
     */
    private ViewerStatPackage statPackage;

    /**
     * The first video packet primes the buffer from the stream's MediaCache; audio waits for it.
     */
    private volatile boolean isPrimed = false;
    /**
     * Subtracted from every outgoing timestamp so playback starts near 0. For example, base 5000
     * turns packet time 5040 into 40.
     */
    private int timestampBase = 0;
    /**
     * Last timestamp sent per track; outgoing timestamps never drop below it.
     */
    private int lastVideoTimestamp = 0;
    private int lastAudioTimestamp = 0;
    /**
     * These count only packets actually queued, not dropped ones.
     */
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;

    volatile boolean isRemoved = false;

    public RTMPPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application) {
        this.logger = LogManager.getLogger(RTMPPlaybackHarness.class);
        this.videoStream = videoStream;
        this.application = application;
        this.startTime = System.currentTimeMillis();
        this.bwMeter = new BandwidthMeter();
        this.mediaBuffer = new VAMediaBuffer(this);
        this.writerBuffer = new RTMPWriterBuffer(this);
        this.harnessWriter = new HarnessWriter(this);
        // Media is accepted only if the stream is already PUBLISHED, or once a later state change
        // makes it so.
        this.state = videoStream.getState();
        // The constructor parameter is not stored directly; the socketConnection field is set only
        // in onWrapperAttach.
        socketConnection.attachSocketWrapper(this);
        this.ipAddress = socketConnection.getTrueSocketAddress();

        String streamKey = videoStream.getStreamKey();
        // These five frames are queued in this order before any media, and wakeWriter sends them
        // without waiting for a first packet.
        writerBuffer.add(new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, STREAM_ID));
        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusReset(streamKey, DATA_CSID, STREAM_ID, CLIENT_ID));
        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusStart(streamKey, DATA_CSID, STREAM_ID, CLIENT_ID));
        writerBuffer.add(RTMPPlaybackBuilder.createSampleAccess(DATA_CSID));
        writerBuffer.add(RTMPPlaybackBuilder.createDataStart(streamKey, DATA_CSID, STREAM_ID, CLIENT_ID));
        wakeWriter();
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // Packets that arrive while paused (HIBERNATED) or not published are dropped, not
        // buffered.
        if (isRemoved || !state.equals(PipelineState.PUBLISHED))
            return;

        if (!isPrimed) {
            // Without metadata, video is dropped and not counted, since priming needs the
            // metadata.
            if (videoStream.getStreamMetaData() == null)
                return;
            // Priming comes first so cached headers and frames sit ahead of this packet in the
            // buffer.
            prime(videoPacket);
        }
        videoPacketCount++;
        mediaBuffer.add(videoPacket);
        wakeWriter();
    }

    /**
     * Queues the metadata, the sequence headers and the frames since the last key frame that came
     * before this packet. Its timestamp base is the key frame's time, taken from the first video
     * frame after it (cached key frames have lost theirs).
     */
    private void prime(IVideoPacket videoPacket) {
        // Set first, so priming runs once per play; play resets it.
        isPrimed = true;
        MediaCache mediaCache = videoStream.getMediaCache();
        writerBuffer.add(RTMPPlaybackBuilder.createMetaData(videoStream.getStreamMetaData(), DATA_CSID, STREAM_ID));

        boolean isKeyFrame = videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME;
        // The cached video header is skipped when the packet itself is a sequence header, so it is
        // not sent twice.
        if (mediaCache.getVideoSeqHeader() != null && videoPacket.getAVCPacketType() != AVCPacketType.SEQUENCE_HEADER)
            mediaBuffer.add(mediaCache.getVideoSeqHeader().copy());
        if (mediaCache.getAudioSeqHeader() != null)
            mediaBuffer.add(mediaCache.getAudioSeqHeader().copy());

        // A key frame is its own base. Otherwise timestamp minus delta is used; for example, 5040
        // with delta 40 gives base 5000.
        timestampBase = videoPacket.getTimestamp() - (isKeyFrame ? 0 : videoPacket.getTimestampDelta());
        // A key frame needs nothing from the cache; with no cached key frame, the packet goes out
        // with no earlier frames.
        if (isKeyFrame || mediaCache.getLastKeyFrame() == null)
            return;

        // Cached packets are copied before queuing, not queued themselves.
        mediaBuffer.add(mediaCache.getLastKeyFrame().copy());
        boolean isBaseSet = false;
        for (IMediaPacket packet : mediaCache.getIntermediateFrames()) {
            boolean isVideo = packet.getPacketType() == PacketType.VIDEO_PACKET;
            // Stops at the current packet, because onVideoPacket queues that one itself.
            if (isVideo && packet.getID() == videoPacket.getID())
                break;
            if (isVideo && !isBaseSet) {
                // For example, a first cached video frame at 4040 with delta 40 gives base 4000,
                // the key frame's time. Audio before it is queued but sets no base.
                timestampBase = packet.getTimestamp() - packet.getTimestampDelta();
                isBaseSet = true;
            }
            mediaBuffer.add(packet.copy());
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        // Audio is dropped until video has primed, so the client's first media after the headers
        // is video.
        if (isRemoved || !isPrimed || !state.equals(PipelineState.PUBLISHED))
            return;

        audioPacketCount++;
        mediaBuffer.add(audioPacket);
        wakeWriter();
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
    }

    /**
     * Runs on the HarnessWriter: the packet becomes an RTMP frame on message stream 1, its
     * timestamp moved by the base and never going back on its track.
     */
    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        // For example, last 1000 with packet 1980 and base 1000 gives max(1000, 980), so 1000 is
        // sent with delta 0.
        int timestamp = Math.max(lastVideoTimestamp, videoPacket.getTimestamp() - timestampBase);
        writerBuffer.add(new RTMPVideoFrame(videoPacket.getPayload(), VIDEO_CSID, timestamp, timestamp - lastVideoTimestamp, videoPacket.getDuration()));
        lastVideoTimestamp = timestamp;
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        // Audio keeps its own floor, so audio and video clamp independently.
        int timestamp = Math.max(lastAudioTimestamp, audioPacket.getTimestamp() - timestampBase);
        writerBuffer.add(new RTMPAudioFrame(audioPacket.getPayload(), AUDIO_CSID, timestamp, timestamp - lastAudioTimestamp, audioPacket.getDuration()));
        lastAudioTimestamp = timestamp;
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null once removed.
        return isRemoved ? null : mediaBuffer.poll(timeout, unit);
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        // Returns the next framed bytes from the writer buffer.
        return writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer packet) {
        // Bytes are counted on this harness and on the stream only when they are actually written,
        // using the whole buffer capacity.
        if (!socketConnection.isClosed() && !socketConnection.isClosing()) {
            bwMeter.addReceivedBytes(packet.capacity());
            videoStream.getBWMeter().addReceivedBytes(packet.capacity());
            socketConnection.write(packet);
        }
    }

    /**
     * At most one HarnessWriter run is queued at a time.
     */
    private void wakeWriter() {
        // A thread that fails tryLock skips the wake, leaving the lock holder to start the writer
        // or find it running.
        if (writerLock.tryLock()) {
            try {
                if (harnessWriter.isRunning())
                    return;
                // Marked running before it is submitted, so later callers see it running and do
                // not queue a second run.
                harnessWriter.setRunning();
                ThreadPoolManager.getWorkerThreads().execute(harnessWriter);
            } finally {
                writerLock.unlock();
            }
        }
    }

    /**
     * Leaving PUBLISHED tells the client the stream is unpublished; a closing stream also ends
     * the playback.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {
        if (isRemoved)
            return;

        // The previous state is kept for the default branch's check.
        PipelineState lastState = state;
        state = newState;
        switch (newState) {
            case PUBLISHED:
                pushStatData(false);
                break;
            case CLOSING:
            case CLOSED:
            case ERROR:
            case ENDED:
                // Sent straight on the socket with sendFrame rather than queued behind buffered
                // media, then playback ends.
                socketConnection.sendFrame(RTMPPlaybackBuilder.createUnpublishOnStatus(videoStream.getStreamKey(), DATA_CSID, STREAM_ID, CLIENT_ID));
                shutdown();
                break;
            default:
                // For example, PUBLISHED to UNPUBLISHED sends the unpublish status but keeps the
                // connection open; media is dropped until PUBLISHED returns.
                if (lastState.equals(PipelineState.PUBLISHED))
                    socketConnection.sendFrame(RTMPPlaybackBuilder.createUnpublishOnStatus(videoStream.getStreamKey(), DATA_CSID, STREAM_ID, CLIENT_ID));
        }
    }

    @Override
    public void onSocketMessage(IFramedata frame) {
        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;
        if (rtmpFrame.getRTMPFrameType() == RTMPFrameType.COMMAND_AMF0) {
            // The first element of the AMF0 command is its name; any other command or frame type
            // is ignored.
            Object command = ((RTMPCommandAMF0Frame) rtmpFrame).getCommand().get(0);
            if ("deleteStream".equals(command) || "closeStream".equals(command))
                shutdown();
        }
    }

    @Override
    public void onWrapperAttach(ISocketConnection connection) {
        this.socketConnection = connection;
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("Socket closed for viewer of \"" + videoStream.getStreamKey() + "\": " + ipAddress);
        shutdown();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {
    }

    @Override
    public void onSocketError(Exception e) {
        logger.info("Socket error for viewer of \"" + videoStream.getStreamKey() + "\": " + ipAddress, e);
        shutdown();
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        if (isRemoved)
            return;
        // Stats go out only while published and only for VIEWER or ALL events, but the meter ticks
        // on every event.
        if (state.equals(PipelineState.PUBLISHED) && (type == StatEventType.VIEWER || type == StatEventType.ALL))
            pushStatData(false);
        bwMeter.onTimerNotify();
    }

    /**
     * Sends this viewer's stats to the application; the final one ends the viewer.
     */
    protected void pushStatData(boolean isFinal) {
        if (statPackage == null) {
            statPackage = new ViewerStatPackage();
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setDevice(Device.DESKTOP);
            statPackage.setIpAddress(ipAddress);
            // Uses the stream's original key for the stats.
            statPackage.setStreamKey(videoStream.getOriginalStreamKey());
            statPackage.setCurrentTime(startTime);
            statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
        }
        // Data usage is the meter's running total, refreshed on each push.
        statPackage.setDataUsage(bwMeter.getTotalBytesReceived());
        if (isFinal) {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
        }
        // A copy is pushed each time, and the same package is updated and reused afterwards.
        application.pushStatData(statPackage.copy());
    }

    /**
     * Leaves the stream and closes the connection; only the first call does anything.
     */
    @Override
    public synchronized void shutdown() {
        if (isRemoved)
            return;
        isRemoved = true;

        logger.info("Shutting down RTMP playback of \"" + videoStream.getStreamKey() + "\" for: " + ipAddress);
        // Detaching first stops new packets. The final stats read the meter before bwMeter.destroy
        // runs, and the socket is closed last.
        videoStream.detachTarget(this);
        if (statPackage != null)
            pushStatData(true);
        harnessWriter.shutdown();
        mediaBuffer.destory();
        bwMeter.destroy();
        if (!socketConnection.isClosed() && !socketConnection.isClosing())
            socketConnection.close();
    }

    @Override
    public void pause() {
        // HIBERNATED makes new packets drop, and clearing drops those already queued.
        state = PipelineState.HIBERNATED;
        mediaBuffer.clear();
    }

    @Override
    public void play() {
        // Only resumes when the stream is published. Clearing isPrimed makes the next video packet
        // send metadata, headers and cached frames again with a new base, while the kept last
        // timestamps still stop time from going backwards.
        if (videoStream.getState().equals(PipelineState.PUBLISHED)) {
            isPrimed = false;
            state = PipelineState.PUBLISHED;
        }
    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.RTMP_VIEWER;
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

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // The source is fixed at construction; this call changes nothing.
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return videoStream;
    }

    @Override
    public void detachSource() {
        // Unlike shutdown, this only leaves the stream; the socket and buffers stay open.
        videoStream.detachTarget(this);
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
    }

    @Override
    public MediaCache getMediaCache() {
        // This harness keeps no media cache of its own; priming reads the stream's cache.
        return null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return videoStream.getStreamMetaData();
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) {
    }

    @Override
    public boolean isInternal() {
        return false;
    }
}
