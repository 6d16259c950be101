/*
 * Caches, from a stream of incoming packets, the latest video and AAC audio sequence headers, the
 * first and the latest video keyframe, and every packet received since the latest keyframe. Each
 * add call also passes the packet to a frame-rate analyser, and add(IVideoPacket) records the last
 * frame timestamp. Metadata given to addMetaData is shared with that analyser, and add rewrites
 * its video codec in place when a packet disagrees. Video headers and keyframes are stored as
 * copies with zeroed timestamps, while intermediate frames and the audio header are stored by
 * reference. isReady turns true once both headers and a keyframe exist, and delete must be the
 * last call.
 */
package com.nordara.storm.streaming.containers;

import com.nordara.media.muxer.framerate.FrameRateAnalyser;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.VideoCodecType;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediaCache {
    private final boolean IS_DEBUG = false;
    private volatile IVideoPacket videoSeqHeader;
    /**
     * Holds video and AAC audio packets received since the latest keyframe, and each new keyframe
     * empties it. Copy-on-write lets readers iterate a snapshot while add runs.
     */
    private volatile CopyOnWriteArrayList<IMediaPacket> intermediateFrames;
    private volatile IVideoPacket firstKeyFrame;
    private volatile IVideoPacket lastKeyFrame;
    private volatile IAudioPacket currentAudioSeqHeader;
    /**
     * Holds the timestamp of the last video packet that reached the end of add(IVideoPacket);
     * sequence and end-of-sequence headers return before updating it.
     */
    private volatile long lastFrameTimestamp;
    private StreamMetaData metaData;
    private FrameRateAnalyser fpsAnalyser;
    private Logger logger = LogManager.getLogger(MediaCache.class);

    /**
     * The list and the analyser exist from construction, so add can run before addMetaData; until
     * then no codec check happens.
     */
    public MediaCache() {
        intermediateFrames = new CopyOnWriteArrayList<>();
        fpsAnalyser = new FrameRateAnalyser();
    }

    public void addMetaData(StreamMetaData metaData) {
        // Stored by reference, so add can later change the caller's metadata object in place.
        this.metaData = metaData;
        this.fpsAnalyser.addMetaData(metaData);
    }

    /**
     * For video packets only
     * 
     * @param videoPacket
     */
    public void add(IVideoPacket videoPacket) {
        // When the metadata names a different codec, the packet wins: setVideoCodec rewrites the
        // metadata in place, along with its numeric codec ID.
        if (metaData != null && metaData.getVideoCodec() != videoPacket.getVideoCodecType()) {
            logger.warn("Inaccurate codec detected, metadata: " + metaData.getVideoCodec() + " -> packet: "
                    + videoPacket.getVideoCodecType() + " (updating to: " + videoPacket.getVideoCodecType() + ")");
            metaData.setVideoCodec(videoPacket.getVideoCodecType());
        }
        switch (videoPacket.getVideoFrameType()) {
            case KEYFRAME:
                if (videoPacket.getVideoCodecType().equals(VideoCodecType.AVC_H264)) {
                    // The cast assumes AVC packets arriving here are FLV packets; any other
                    // implementation throws ClassCastException.
                    FLVVideoPacket flvPacket = (FLVVideoPacket) videoPacket;
                    // An end-of-sequence tag only marks the stream's end; it holds no frame.
                    if (flvPacket.getAVCPacketType() == AVCPacketType.END_OF_SEQUENCE)
                        return;
                    // The sequence header is cached apart from frames and returns early, so it
                    // never reaches the analyser, the frame list or lastFrameTimestamp.
                    if (flvPacket.getAVCPacketType().equals(AVCPacketType.SEQUENCE_HEADER)) {
                        videoSeqHeader = (IVideoPacket) videoPacket.copy();
                        videoSeqHeader.setTimestamp(0);
                        videoSeqHeader.setTimestampDelta(0);
                        return;
                    }
                }
                // Only the first keyframe ever seen is kept here; later keyframes only replace
                // lastKeyFrame.
                if (firstKeyFrame == null) {
                    firstKeyFrame = (IVideoPacket) videoPacket.copy();
                    firstKeyFrame.setTimestamp(0);
                }
                // Clearing on every keyframe means lastKeyFrame followed by the list covers
                // exactly the packets cached since that keyframe.
                intermediateFrames.clear();
                lastKeyFrame = (IVideoPacket) videoPacket.copy();
                lastKeyFrame.setTimestamp(0);
                lastKeyFrame.setTimestampDelta(0);
                break;
            case GENERATED_KEYFRAME:
            case DISPOSABLE_INTERFRAME:
            case INTERFRAME:
            case VIDEO_INFO:
            case UNKNOWN:
                // Non-keyframes are stored as given, not copied, so later changes to the packet
                // object show in the cache.
                intermediateFrames.add(videoPacket);
                break;
        }
        fpsAnalyser.addFrame(videoPacket);
        // Unboxing throws NullPointerException if the packet has no timestamp.
        lastFrameTimestamp = videoPacket.getTimestamp().intValue();

    }

    /**
     * For audio packets only
     * 
     * @param audioPacket
     */
    public void add(IAudioPacket audioPacket) {
        // Only AAC packets are cached; audio in any other codec only reaches the analyser.
        if (audioPacket.getAudioCodec().equals(AudioCodecType.AAC)) {
            FLVAudioPacket flvAudioPacket = (FLVAudioPacket) audioPacket;
            if (flvAudioPacket.getAudioPacketType().equals(AudioPacketType.SEQUENCE_HEADER)) {
                // Stored by reference, so zeroing the timestamps below also changes the caller's
                // packet.
                currentAudioSeqHeader = audioPacket;
                currentAudioSeqHeader.setTimestampDelta(0);
                currentAudioSeqHeader.setTimestamp(0);
            } else {
                intermediateFrames.add(audioPacket);
            }
        }
        fpsAnalyser.addFrame(audioPacket);
    }

    public IVideoPacket getVideoSeqHeader() {
        return videoSeqHeader;
    }

    public IVideoPacket getFirstKeyFrame() {
        return firstKeyFrame;
    }

    public IVideoPacket getLastKeyFrame() {
        return lastKeyFrame;
    }

    public CopyOnWriteArrayList<IMediaPacket> getIntermediateFrames() {
        return intermediateFrames;
    }

    public IAudioPacket getAudioSeqHeader() {
        return currentAudioSeqHeader;
    }

    /**
     * Returns true if cached framesets are complete and ready.
     */
    public boolean isReady() {
        // Only an AAC sequence header sets the audio header, so a stream without one never reports
        // ready.
        return currentAudioSeqHeader != null && videoSeqHeader != null && lastKeyFrame != null;
    }

    public long getLastFrameTimestamp() {
        return lastFrameTimestamp;
    }

    public FrameRateAnalyser getFPSAnalyser() {
        return fpsAnalyser;
    }

    public StreamMetaData getMetaData() {
        return metaData;
    }

    /**
     * Drops only the intermediate frames; headers and keyframes stay.
     */
    public void clear() {
        intermediateFrames.clear();
    }

    /**
     * Afterwards add throws NullPointerException on the null list. The video header and keyframes
     * are left in place.
     */
    public void delete() {
        clear();
        intermediateFrames = null;
        logger = null;
        currentAudioSeqHeader = null;
        metaData = null;
    }
}
