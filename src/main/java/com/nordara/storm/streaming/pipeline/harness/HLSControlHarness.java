/*
 * Feeds one viewer from a live source pipeline over two connections: a WebSocket control channel
 * (wrapper) and an HTTP playback connection. attachSource registers a random link hash with
 * HLSController and sends the viewer a .m3u8 path that carries it. The playback connection that
 * presents that hash calls attachPlaybackConnection, which sets PUBLISHED and subscribes this
 * harness to the source. Source packets are queued in mediaBuffer, primed on the first video
 * packet of each start with cached headers and frames, and packets returned through
 * createVideoPacket and createAudioPacket go to a fresh MP4Muxer. Chunks reaching onPacketCreation
 * are metered and written to the playback harness.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.controller.HLSController;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.sockets.wrappers.WSWrapper;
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
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class HLSControlHarness implements IOutputPipeline, IMuxerPipeline {

    /******************************************************************************************************************/
    /*                   MEMBER VARIABLES                                                                             */
    /******************************************************************************************************************/

    private final int PLAYBACK_PROGRESS_ITERATIONS = 20;

    private int id = 0;
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    /**
     * Number of chunks passed to the playback harness; it drives the progress cadence and is only
     * ever incremented.
     */
    private int mp4ChunksCreated = 0;

    /**
     * False means the next published video packet must prime mediaBuffer and build a new muxer,
     * and audio is dropped until then; the constructor overrides the true initializer, and play
     * and attachPlaybackConnection reset it to false.
     */
    private boolean firstPackageArrived = true;

    /**
     * Null until priming and again after pause, NOT_PUBLISHED, AWAITING, UNPUBLISHED or delete;
     * createVideoPacket and createAudioPacket drop packets while it is null.
     */
    private MP4Muxer muxer;

    private WSWrapper wrapper;
    private ITransportPipeline videoStream;
    /**
     * Set to the same source as videoStream; detachSource leaves it in place and only delete
     * clears it.
     */
    private ITransportPipeline copyVideoStream;

    private ViewerStatPackage statPackage;

    /**
     * Starts as CONNECTING but the constructor sets INITIALIZED; PUBLISHED is the only state in
     * which packets are queued and periodic stat updates are pushed.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;
    private VAMediaBuffer mediaBuffer;
    private long startTime;
    private Logger logger;

    /**
     * isRemoving is set at the start of shutdown and isRemoved at the end of delete; volatile
     * makes a write visible to any thread that checks them, and the packet, chunk and state
     * callbacks return early on either.
     */
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;

    private BandwidthMeter bwMeter;

    private HLSPlaybackHarness hlsPlaybackHarness;
    /**
     * Key under which HLSController maps the link to this harness; generated in attachSource and
     * removed in delete.
     */
    private String randomHash;
    /**
     * Records that the source already has this harness as a target, so a later playback connection
     * neither re-attaches nor resends metadata (skipMetaData).
     */
    private boolean isAttached = false;
    private boolean skipMetaData = false;

    /******************************************************************************************************************/
    /*                   CONSTRUCTORS                                                                                 */
    /******************************************************************************************************************/

    public HLSControlHarness(WSWrapper wrapper) {
        this.logger = LogManager.getLogger(HLSControlHarness.class);
        this.bwMeter = new BandwidthMeter();
        this.wrapper = wrapper;
        this.startTime = 0;
        this.state = PipelineState.INITIALIZED;
        this.firstPackageArrived = false;
        this.mediaBuffer = new VAMediaBuffer(this, 0);
    }


    /*******************************************************************************************************************/
    /*                          PACKAGE-CREATION                                                                       */
    /*******************************************************************************************************************/

    private void createLinkingPackage() {
        JSONObject playAnswerPacket = new JSONObject();
        playAnswerPacket.put("packetID", StormPackets.PLAYBACK_LINKING_PACKET);
        JSONObject playbackData = new JSONObject()
                .put("linkingPacket", "awaitingForStart");
        playAnswerPacket.put("data", playbackData);
    }



    /******************************************************************************************************************/
    /*                   IOutputPipeline                                                                              */
    /******************************************************************************************************************/

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // Only PUBLISHED queues packets; that state is set by attachPlaybackConnection and by
        // play.
        if (state.equals(PipelineState.PUBLISHED)) {

            if (!firstPackageArrived) {

                // Without source metadata the packet is dropped and priming is retried on the next
                // video packet, since the muxer is built from that metadata.
                if (getStreamMetaData() == null) return;

                firstPackageArrived = true;

                // skipMetaData is set when a later playback connection reuses the existing source
                // attachment, and then the metadata message is not resent.
                if (!skipMetaData)
                    wrapper.onPacketizerMessage(createMetaData(getStreamMetaData()));

                // Each prime builds a new muxer from the metadata, the source's FPS analyser and
                // the application's variable-FPS and key-frame-compensation settings, with this
                // harness as its callback.
                muxer = new MP4Muxer(new MP4Metadata(getStreamMetaData()), this, videoStream.getMediaCache().getFPSAnalyser(),
                        getApplication().getMP4MuxerSettings().getIfVariableFPS(), getApplication().getMP4MuxerSettings().getIfKeyFrameCompensation());

                // Prime the buffer with the source's sequence headers and frames since the last key frame
                if (videoStream.getMediaCache().getVideoSeqHeader() != null) {
                    // Timestamp and delta are zeroed on the copy() result so the primed stream
                    // starts its timeline at 0.
                    IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();
                    videoSequenceHeader.setTimestamp(0);
                    videoSequenceHeader.setTimestampDelta(0);
                    mediaBuffer.add(videoSequenceHeader);
                }

                if (videoStream.getMediaCache().getLastKeyFrame() != null) {

                    IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();
                    lastKeyFrame.setTimestamp(0);
                    lastKeyFrame.setTimestampDelta(0);
                    mediaBuffer.add(lastKeyFrame);

                    // Frames since the last key frame keep their own timestamps; they are
                    // collected into tempList first and then queued after the key frame.
                    Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();
                    ArrayList<IMediaPacket> tempList = new ArrayList<>();
                    while (copy.hasNext()) {
                        IMediaPacket packet = copy.next();
                        // A cached frame is left out when it is a video frame whose payload array
                        // length and ID match the incoming packet. The incoming packet is queued
                        // after priming, so it is not queued twice.
                        if (packet.getPacketType() != videoPacket.getPacketType() || packet.getPayload().array().length != videoPacket.getPayload().array().length || videoPacket.getID() != packet.getID())
                            tempList.add(packet.copy());
                    }

                    for (IMediaPacket packet : tempList)
                        mediaBuffer.add(packet);
                }

                // The audio sequence header is queued after the video frames; onAudioPacket only
                // starts queuing audio once priming has set firstPackageArrived.
                if (videoStream.getMediaCache().getAudioSeqHeader() != null) {
                    IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();
                    audioSequenceHeader.setTimestamp(0);
                    audioSequenceHeader.setTimestampDelta(0);
                    mediaBuffer.add(audioSequenceHeader);
                }
            }

            videoPacketCount++;
            // The ID compared during priming is the one the packet arrived with; only here is it
            // replaced by this harness's running count, which starts at 1.
            videoPacket.setID(videoPacketCount);
            mediaBuffer.add(videoPacket);
            wakeWriter();
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        // Audio arriving before a video packet has primed a muxer is dropped, so the first items
        // in the buffer are always the primed headers and frames.
        if(state.equals(PipelineState.PUBLISHED) && firstPackageArrived) {
            this.audioPacketCount++;
            audioPacket.setID(audioPacketCount);
            mediaBuffer.add(audioPacket);
            wakeWriter();
        }
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
        // TODO: IMPLEMENT HARNESS
    }

    private void wakeWriter() {
        this.wrapper.wakeWriter();
    }

    @Override
    public void onPacketCreation(ByteBuffer buffer) {
        // Chunks that arrive once teardown has begun are discarded before the meters or the
        // playback harness are touched.
        if (isRemoved || isRemoving)
            return;
        else {
            // Each chunk's capacity is counted both on this viewer's meter and on the source's
            // meter.
            this.bwMeter.addReceivedBytes(buffer.capacity());
            this.videoStream.getBWMeter().addReceivedBytes(buffer.capacity());

            // hlsPlaybackHarness is set only by attachPlaybackConnection, so chunks must not
            // arrive before a playback connection has linked.
            hlsPlaybackHarness.sendChunk(buffer);

            if (mp4ChunksCreated % PLAYBACK_PROGRESS_ITERATIONS == 0)
                wrapper.onPacketizerMessage(createProgressData());

            mp4ChunksCreated++;
        }
    }

    @Override
    public void pause() {
        // Hibernation closes and drops the muxer and clears the queued packets; play later resets
        // firstPackageArrived so that the next video packet primes from the source cache again.
        logger.info("Paused for viewer: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
        this.state = PipelineState.HIBERNATED;
        if (muxer != null)
            muxer.closeMuxer();
        muxer = null;
        if(mediaBuffer != null)
            mediaBuffer.clear();
    }

    @Override
    public void play() {
        // play refuses unless the source itself is PUBLISHED, and in that case the current state
        // is left unchanged.
        if (videoStream.getState().equals(PipelineState.PUBLISHED)) {
            logger.info("Play for viewer: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
            firstPackageArrived = false;
            this.state = PipelineState.PUBLISHED;
        }
        else
            logger.warn("Could not play, since VideoStream is not in PUBLISH mode");
    }

    private ViewerStatPackage createStatPackage(boolean isFinal) {

        // One package exists per viewing session: it is built lazily on first use, and afterwards
        // only its data usage (plus end time and type when final) changes. Callers push a copy()
        // and null the field to start a new session.
        ViewerStatPackage statPackage = this.statPackage;

        if (statPackage == null) {
            statPackage = new ViewerStatPackage();
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setDevice(Device.DESKTOP);
            statPackage.setIpAddress(this.getSocketConnection().getTrueSocketAddress());
            statPackage.setStreamKey(((IStreamPipeline) this.videoStream).getOriginalStreamKey());
            // currentTime is the time attachSource last ran, not the time the package is built.
            statPackage.setCurrentTime(startTime);
            statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
            this.statPackage = statPackage;
        }

        // Data usage is this viewer's running byte total; onSourceStateChange clears the meter
        // together with the package when a session ends.
        statPackage.setDataUsage(this.getBWMeter().getTotalBytesReceived());

        if (isFinal) {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
        }

        return statPackage;
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        // Timer ticks after removal do nothing; otherwise the meter is notified in every state,
        // while stat data is pushed only when PUBLISHED and the event is VIEWER or ALL.
        if (!isRemoved) {
            if (this.state.equals(PipelineState.PUBLISHED)) {
                switch (type) {
                    case VIEWER:
                    case ALL:
                        this.videoStream.getApplication().pushStatData(this.createStatPackage(false).copy());
                        break;
                }
            }

            this.bwMeter.onTimerNotify();
        }
    }

   /*******************************************************************************************************************/
   /*                          PACKAGEGEN                                                                             */
   /*******************************************************************************************************************/

    private JSONObject createMetaData(StreamMetaData metaData) {

        JSONObject serverData = new JSONObject();
        serverData.put("videoCodecID", metaData.getVideoCodecID());
        serverData.put("videoWidth", metaData.getWidth());
        serverData.put("videoHeight", metaData.getHeight());
        serverData.put("videoDataRate", metaData.getVideoDataRate());
        // variableFS carries the frame rate whether or not it was specified; only frameRate and
        // the true value of constFrameRate depend on isFrameRateSpecified.
        serverData.put("variableFS", metaData.getFrameRate());
        serverData.put("audioCodecID", metaData.getAudioCodecID());
        serverData.put("audioChannels", metaData.getAudioChannels());
        serverData.put("audioDataRate", metaData.getAudioDataRate());
        serverData.put("audioSampleRate", metaData.getAudioSampleRate());
        serverData.put("audioSampleSize", metaData.getAudioSampleSize());

        if (metaData.isFrameRateSpecified()) {
            serverData.put("frameRate", metaData.getFrameRate());
            serverData.put("constFrameRate", true);
        } else {
            serverData.put("constFrameRate", false);
        }

        serverData.put("encoder", metaData.getEncoderName());

        JSONObject metadataPackage = new JSONObject();
        metadataPackage.put("packetID", StormPackets.PLAYBACK_METADATA);
        metadataPackage.put("data", serverData);

        return metadataPackage;
    }

    public JSONObject createProgressData() {
        JSONObject timeData = new JSONObject();
        // Muxed video duration is multiplied by 1000 and rounded up, so 12.3456 becomes 12346.0 as
        // a double; this dereferences muxer, so it may run only while a muxer exists.
        timeData.put("playbackDuration", Math.ceil(muxer.getMuxerStats().getTotalVideoDuration() * 1000d));
        timeData.put("playbackStartTime", startTime);
        timeData.put("streamStartTime", this.videoStream.getSource().getStartTime());
        timeData.put("streamDuration", this.videoStream.getMediaCache().getLastFrameTimestamp());
        timeData.put("dvrCacheSize", 0);

        JSONObject timePackage = new JSONObject();
        timePackage.put("packetID", StormPackets.PLAYBACK_PROGRESS); //Playback_Progress
        timePackage.put("data", timeData);

        return timePackage;
    }

    private JSONObject createStopMessage(PipelineState state) {


        JSONObject serverData = new JSONObject();
        serverData.put("newState", state);

        JSONObject stopPackage = new JSONObject();
        stopPackage.put("packetID", StormPackets.PLAYBACK_STOP_PACKET); //Playback_Stop
        stopPackage.put("data", serverData);

        return stopPackage;
    }


    @Override
    public void onSourceStateChange(PipelineState newState) {
        // Once teardown begins, state changes are neither acted on nor forwarded to the wrapper.
        if (isRemoved || isRemoving)
            return;

        // Terminal source states close this viewer and detach it from the source; NOT_PUBLISHED,
        // AWAITING and UNPUBLISHED only stop playback and keep the attachment so that PUBLISHED
        // can resume it. Any other state is only passed on to the wrapper.
        switch (newState) {
            case CLOSED:
            case CLOSING:
            case ENDED:
            case ERROR:

                // The viewer gets a stop message only if it was actually playing.
                if (this.state.equals(PipelineState.PUBLISHED))
                        this.wrapper.onPacketizerMessage(createStopMessage(newState));

                this.state = PipelineState.CLOSED;

                 // A final stat package is pushed only if a session was started; nulling it and
                 // clearing the meter lets a later session start from zero.
                 if(this.statPackage != null) {
                    this.videoStream.getApplication().pushStatData(this.createStatPackage(true).copy());
                    this.statPackage = null;
                    this.bwMeter.clear();
                }

                if(videoStream != null) {
                    this.detachSource();
                }
                break;

            case NOT_PUBLISHED:

                if (this.state.equals(PipelineState.PUBLISHED))
                    this.wrapper.onPacketizerMessage(createStopMessage(newState));

                this.state = PipelineState.NOT_PUBLISHED;
                // Dropping the muxer makes createVideoPacket and createAudioPacket discard packets
                // until play and a new prime rebuild it.
                this.muxer = null;

                if(this.statPackage != null) {
                    this.videoStream.getApplication().pushStatData(this.createStatPackage(true).copy());
                    this.statPackage = null;
                    this.bwMeter.clear();
                }
                break;

            case AWAITING:
            case UNPUBLISHED:

                if (this.state.equals(PipelineState.PUBLISHED))
                    this.wrapper.onPacketizerMessage(createStopMessage(newState));

                // AWAITING is recorded as UNPUBLISHED, so the PUBLISHED case resumes both in the
                // same way.
                this.state = PipelineState.UNPUBLISHED;
                this.muxer = null;

                if(this.statPackage != null) {
                    this.videoStream.getApplication().pushStatData(this.createStatPackage(true).copy());
                    this.statPackage = null;
                    this.bwMeter.clear();
                }
                break;

            case PUBLISHED:

                // A new session starts: the meter and the package are reset, then a fresh package
                // is created and pushed immediately.
                this.bwMeter.clear();
                this.statPackage = null;
                this.videoStream.getApplication().pushStatData(this.createStatPackage(false).copy());

                // A viewer stopped by NOT_PUBLISHED, AWAITING or UNPUBLISHED resumes; the next
                // video packet primes a new muxer.
                if (this.state.equals(PipelineState.UNPUBLISHED) || this.state.equals(PipelineState.NOT_PUBLISHED))
                    play();
                break;
        }

        // Every state that reaches this point, whether handled above or not, is passed on to the
        // control wrapper.
        this.wrapper.onSourceStateChange(newState);
    }


    /******************************************************************************************************************/
    /*                   IOutputPipeline                                                                              */
    /******************************************************************************************************************/

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // startTime is refreshed on every call, even when an existing source is kept; it feeds the
        // link path, the progress messages and the stat packages.
        startTime = System.currentTimeMillis();
        // Only the first source is taken; later calls leave the existing source and link in place
        // and just return this.
        if(videoStream == null) {
            logger.info("Attaching new source for: " + this.wrapper.getSocketConnection().getTrueSocketAddress());
            videoStream = source;
            copyVideoStream = source;

            // The playback connection later finds this harness through the random link hash
            randomHash = RandomStringGenerator.generateString(10);
            IStreamPipeline streamPipeline = ((IStreamPipeline) source);
            // For example, application live and stream key abc give
            // storm_hls/v2/live/abc.m3u8?link=<hash>&startTime=<millis>.
            String path = "storm_hls/v2/" + this.getApplication().getName() + "/" + streamPipeline.getStreamKey() + ".m3u8?link="+randomHash + "&startTime="+startTime;

            // The link is registered before the path is sent, so a playback request that carries
            // the hash can find this harness.
            HLSController.addLink(randomHash,this);

            JSONObject playAnswerPacket = new JSONObject();
            playAnswerPacket.put("packetID", StormPackets.PLAYBACK_LINKING_PACKET);
            playAnswerPacket.put("data", new JSONObject().put("path", path));

            if (!isRemoved && !isRemoving)
                wrapper.onPacketizerMessage(playAnswerPacket);
        }


        return this;
    }

    /**
     * Runs when a playback connection presents this harness's link; it sets PUBLISHED without
     * checking the source state, and resetting firstPackageArrived forces a fresh prime.
     */
    public void attachPlaybackConnection(HLSPlaybackHarness playbackHarness) {
        firstPackageArrived = false;
        hlsPlaybackHarness = playbackHarness;
        state = PipelineState.PUBLISHED;

        // Only the first playback connection attaches this harness as a source target; later ones
        // reuse that subscription and skip the metadata message.
        if (!isAttached) {
            skipMetaData = false;
            videoStream.attachTarget(this);
        }
        else
            skipMetaData = true;

        isAttached = true;
    }

    @Override
    public void detachSource() {
        // Unsubscribes and forgets the source, after which getApplication and getStreamMetaData
        // return null; the state becomes CONNECTED whether or not a source was attached.
        if(videoStream != null) {
            videoStream.detachTarget(this);
            videoStream = null;
        }

        state = PipelineState.CONNECTED;
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        // Packets handed back for muxing are dropped while no muxer exists or once teardown has
        // begun.
        if (muxer != null) {
            if (isRemoved || isRemoving)
                return;

            muxer.pushPacket(videoPacket);
        }
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        if (muxer != null) {
            if (isRemoved || isRemoving)
                return;

            muxer.pushPacket(audioPacket);
        }
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
        if (isRemoved || isRemoving)
            return;

        wrapper.onPacketizerMessage(createMetaData(metaData));
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null at once after teardown or when no buffer exists; otherwise polls
        // mediaBuffer with the given timeout.
        if(mediaBuffer == null || isRemoved || isRemoving)
            return null;
        else
            return mediaBuffer.poll(timeout, unit);
    }


    /*******************************************************************************************************************/
    /*                          BASIC GETTERS AND SETTERS                                                              */
    /*******************************************************************************************************************/

    @Override
    public PipelineType getPipelineType() {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return this.state;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return this.bwMeter;
    }

    @Override
    public int getVideoPacketCount() {
        return this.videoPacketCount;
    }

    @Override
    public int getAudioPacketCount() {
        return this.audioPacketCount;
    }

    @Override
    public int getDataPacketCount() {
        return this.dataPacketCount;
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return this.wrapper.getSocketConnection();
    }

    @Override
    public boolean isClosed() {
        return this.isRemoved;
    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.MSE_WEBSOCKET;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Null until a source is attached and again after detachSource, which makes onVideoPacket
        // skip priming.
        return (this.videoStream != null ? this.videoStream.getStreamMetaData() : null);
    }

    @Override
    public void setID(int id) {
        // The ID can be set only while it is 0: setID(7) followed by setID(9) leaves 7, while
        // setID(0) leaves it open for a later call.
        if (this.id == 0)
            this.id = id;
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public ITransportPipeline getSource() {
        return this.videoStream;
    }

    @Override
    public IApplication getApplication() {
        return (this.videoStream != null) ? this.videoStream.getApplication() : null;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * An output has no targets of its own.
     */
    @Override
    public void attachTarget(ITransportPipeline pipeline) {
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
    }


    /*******************************************************************************************************************/
    /*                          INOTIFICATION LISTENER                                                                 */
    /*******************************************************************************************************************/

    @Override
    public void onSubscriptionUpdate(INotification notification) {
        // Subscription updates are forwarded only until delete has cleared wrapper.
        if (wrapper != null)
            wrapper.onSubscriptionUpdate(notification);
    }


    @Override
    public void shutdown() {
        // isRemoving is raised first so that the packet, chunk and state callbacks stop before the
        // final stat push and the detach.
        isRemoving = true;
        logger.info("Shutting down MSEPlayback for WSWrapper");

        if (this.statPackage != null) {
            this.videoStream.getApplication().pushStatData(createStatPackage(true).copy());
            this.statPackage = null;
        }

        if(videoStream != null)
            videoStream.detachTarget(this);

        delete();
    }

    public void delete() {
        // Repeat calls do nothing once isRemoved is set, and that flag is set only as the last
        // step.
        if (isRemoved)
            return;

        if (muxer != null)
            muxer.closeMuxer();

        // Removes the entry that attachSource registered under randomHash.
        HLSController.removeLink(randomHash);

        if (mediaBuffer != null)
            mediaBuffer.destory();

        if (bwMeter != null)
            bwMeter.destroy();

        mediaBuffer = null;
        wrapper = null;
        this.statPackage = null;
        muxer = null;
        copyVideoStream = null;
        isRemoved = true;
    }

    @Override
    public void makeError() {
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        return null;
    }
    @Override
    public void sendPacket(ByteBuffer frame) {
    }

    @Override
    public MediaCache getMediaCache() {
        return null;
    }

}
