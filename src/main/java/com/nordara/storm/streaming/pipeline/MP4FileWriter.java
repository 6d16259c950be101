/*
 * Packets from the source stream are queued in a VAMediaBuffer. getMediaPacketFromBuffer serves
 * them to a HarnessWriter started on the worker pool. Queued packets reach the MP4Muxer through
 * the synchronized createVideoPacket and createAudioPacket. The muxer, built with this object as
 * its pipeline, hands its output back through onPacketCreation into an in-memory cache that is
 * flushed to the file. The synchronized shutdown shares the lock with the create methods, drains
 * the rest of the queue into the muxer, closes it and writes the last bytes. State moves from
 * INITIALIZED to PUBLISHED in open and then to CLOSED, and it never goes back.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.HarnessWriter;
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
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;
import com.nordara.utilities.file.SmartFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records a stream to "<SavePath>/<streamKey>_<time>.mp4" (fragmented MP4) from the first video
 * packet after the metadata until the publisher stops. Output is held in memory up to CacheSize
 * MB, then appended to the file. With MaxStorageSize (MB) set, a full SavePath either loses its
 * oldest recordings (RemoveOldFiles) or stops this one.
 */
public class MP4FileWriter implements IOutputPipeline, IMuxerPipeline {

    /**
     * Set by setID.
     */
    private int id;
    private final Logger logger = LogManager.getLogger(MP4FileWriter.class);
    private final IStreamPipeline videoStream;
    private final IApplication application;
    private final RecordingSettings settings;
    private final long startTime = System.currentTimeMillis();
    private final BandwidthMeter bwMeter = new BandwidthMeter();
    /**
     * Hand-off between the stream's threads and the writer task.
     */
    private final VAMediaBuffer mediaBuffer = new VAMediaBuffer(this);
    private final HarnessWriter harnessWriter = new HarnessWriter(this);
    /**
     * Guards the check-and-start of harnessWriter in wakeWriter.
     */
    private final Lock writerLock = new ReentrantLock();
    /**
     * Muxer output since the last flush.
     */
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();

    /**
     * Volatile because the stream threads, the writer and the stat timer all read it.
     */
    private volatile PipelineState state = PipelineState.INITIALIZED;
    /**
     * Null before the first usable video packet and after shutdown. Packets that arrive then are
     * dropped.
     */
    private MP4Muxer muxer;
    private File file;
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;

    public MP4FileWriter(IStreamPipeline videoStream, IApplication application) {
        this.videoStream = videoStream;
        this.application = application;
        this.settings = application.getRecordingSettings();
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // The muxer opens on a video packet, never on audio, so the file starts with video and
        // audio before it is dropped.
        if (muxer == null) {
            // With no metadata yet the packet is dropped. Once CLOSED, a recording never reopens.
            if (state != PipelineState.INITIALIZED || getStreamMetaData() == null)
                return;
            open();
        }
        videoPacketCount++;
        mediaBuffer.add(videoPacket);
        wakeWriter();
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        if (muxer == null)
            return;
        audioPacketCount++;
        mediaBuffer.add(audioPacket);
        wakeWriter();
    }

    private void open() {
        File folder = new File(settings.getRecordPath());
        folder.mkdirs();
        // For example, key "cam1" gives "cam1_" followed by the current milliseconds and ".mp4".
        file = new File(folder, videoStream.getStreamKey() + "_" + System.currentTimeMillis() + ".mp4");
        logger.info("Recording \"" + videoStream.getStreamKey() + "\" to: " + file);
        muxer = new MP4Muxer(new MP4Metadata(getStreamMetaData()), this, videoStream.getMediaCache().getFPSAnalyser(),
                application.getMP4MuxerSettings().getIfVariableFPS(), application.getMP4MuxerSettings().getIfKeyFrameCompensation());
        state = PipelineState.PUBLISHED;
    }

    private void wakeWriter() {
        // A thread that fails tryLock returns without waiting, since the lock holder is already
        // starting the writer if it is needed.
        if (writerLock.tryLock()) {
            try {
                // Only one writer run at a time. setRunning comes before execute so that later
                // callers see the writer as running.
                if (harnessWriter.isRunning())
                    return;
                harnessWriter.setRunning();
                ThreadPoolManager.getWorkerThreads().execute(harnessWriter);
            } finally {
                writerLock.unlock();
            }
        }
    }

    @Override
    public synchronized void createVideoPacket(IVideoPacket videoPacket) {
        if (muxer != null)
            muxer.pushPacket(videoPacket);
    }

    @Override
    public synchronized void createAudioPacket(IAudioPacket audioPacket) {
        if (muxer != null)
            muxer.pushPacket(audioPacket);
    }

    @Override
    public void onPacketCreation(ByteBuffer buffer) {
        bwMeter.addReceivedBytes(buffer.capacity());
        // The whole capacity of the buffer is copied, not its position or limit.
        cache.write(buffer.array(), 0, buffer.capacity());
        // CacheSize is in MB; for example, 4 means a flush at 4,194,304 cached bytes or more.
        if (cache.size() >= settings.getCacheSize() * 1024 * 1024)
            flush();
    }

    private void flush() {
        // Appends to the file. The cache is reset either way, so a chunk that failed to write is
        // not retried.
        if (cache.size() > 0 && !SmartFileManager.writeFile(cache.toByteArray(), file.getPath(), true))
            logger.error("Could not write the recording: " + file);
        cache.reset();
    }

    /**
     * The recording ends with the stream: what is still queued is muxed and written first.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {
        // Any of these states ends the recording; all other states are ignored.
        switch (newState) {
            case CLOSING:
            case CLOSED:
            case ERROR:
            case ENDED:
            case UNPUBLISHED:
                shutdown();
                break;
            default:
                break;
        }
    }

    /**
     * Checks SavePath against MaxStorageSize on each stat tick.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        bwMeter.onTimerNotify();
        // Checked only while this writer is recording its own file.
        if (!settings.getIfMaxStorageSize() || file == null || state != PipelineState.PUBLISHED)
            return;

        // Takes every .mp4 in the path, including recordings of other streams.
        File[] recordings = new File(settings.getRecordPath()).listFiles((dir, name) -> name.endsWith(".mp4"));
        // Oldest first, so the deletions below start with the oldest recordings.
        Arrays.sort(recordings, Comparator.comparingLong(File::lastModified));
        long totalSize = Arrays.stream(recordings).mapToLong(File::length).sum();
        // Files are deleted until the total fits. For example, with a 100 MB limit and files of
        // 40, 50 and 30 MB (120 MB in total), the 40 MB file is deleted and 80 MB remains.
        for (int i = 0; i < recordings.length && totalSize > settings.getMaxStorageSize() * 1024L * 1024L; i++) {
            // Reaching this writer's own file, or having removal turned off, stops this recording
            // instead of deleting.
            if (!settings.getIfRemoveOldFiles() || recordings[i].equals(file)) {
                logger.warn("Recording storage is full, \"" + videoStream.getStreamKey() + "\" stops recording");
                shutdown();
                return;
            }
            totalSize -= recordings[i].length();
            logger.info("Recording storage is full, removing: " + recordings[i]);
            recordings[i].delete();
        }
    }

    @Override
    public synchronized void shutdown() {
        // A second call does nothing, because the state is already CLOSED.
        if (state == PipelineState.CLOSED)
            return;
        state = PipelineState.CLOSED;
        // Detached first so that no new packets arrive while the rest of the queue is drained.
        videoStream.detachTarget(this);
        harnessWriter.shutdown();

        if (muxer != null) {
            try {
                IMediaPacket packet;
                // A zero timeout takes only what is already queued, and each packet goes straight
                // to the muxer.
                while ((packet = mediaBuffer.poll(0, TimeUnit.MILLISECONDS)) != null)
                    muxer.pushPacket(packet);
            } catch (InterruptedException ignored) {
            }
            // The muxer is closed before the flush so that its final output reaches the file.
            muxer.closeMuxer();
            flush();
            logger.info("Recording of \"" + videoStream.getStreamKey() + "\" has been saved: " + file);
        }
        muxer = null;
        mediaBuffer.destory();
        bwMeter.destroy();
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Callers get null once the writer is closed, even while packets remain queued.
        return state == PipelineState.CLOSED ? null : mediaBuffer.poll(timeout, unit);
    }

    @Override
    public ByteBuffer getPacketFromQueue() {
        // There is no socket output; everything goes through the muxer and the file.
        return null;
    }

    @Override
    public void sendPacket(ByteBuffer packet) {
    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.FILE_WRITER;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public void pause() {
    }

    @Override
    public void play() {
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return videoStream.getStreamMetaData();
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
        // The argument is ignored, because the source is fixed at construction.
        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        return videoStream;
    }

    @Override
    public void detachSource() {
        // Has the same effect on the stream as the detach in shutdown, but does not close the
        // recording.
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
        // No cache of its own; open reads the FPS analyser from the source stream's cache instead.
        return null;
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) {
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
        return state == PipelineState.CLOSED;
    }

    @Override
    public void makeError() {
    }

    @Override
    public IApplication getApplication() {
        return application;
    }
}
