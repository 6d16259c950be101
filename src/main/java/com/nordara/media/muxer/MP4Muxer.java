/*
 * Turns a live stream's FLV packets into a fragmented MP4 byte stream for the output pipeline.
 * pushPacket routes each packet by type. Sequence headers fill the track states; once every
 * expected track has one, checkHeaderData sends the init segment and replays the queued packets.
 * After that, addToFragment collects packets in fragment, and each new video frame flushes the
 * pending one through writeFragment. writeFragment builds the moof, measures it to set the data
 * offsets, and sends it with the mdat. After construction, the state, queues, counters and decode
 * times are only touched from the two synchronized entry points.
 */
package com.nordara.media.muxer;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.containers.mp4.iso.DataChunk;
import com.nordara.media.muxer.containers.mp4.iso.FileTypeBox;
import com.nordara.media.muxer.containers.mp4.iso.flags.SampleFlags;
import com.nordara.media.muxer.containers.mp4.iso.flags.TFRunFlags;
import com.nordara.media.muxer.containers.mp4.iso.flags.TrackFlags;
import com.nordara.media.muxer.containers.mp4.iso.flags.TrackFragmentFlags;
import com.nordara.media.muxer.containers.mp4.iso.moof.MediaDataBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentDecodeTimeBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunSample;
import com.nordara.media.muxer.containers.mp4.iso.moov.HandlerReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaExtendsHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SampleTableBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SoundMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.VideoMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceURLBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListEntry;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.ChunkOffsetBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.DecodingTimeToSampleBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleDescriptionBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleSizeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.codec.RawCodecBox;
import com.nordara.media.muxer.containers.mp4.iso.samples.AudioSampleEntry;
import com.nordara.media.muxer.containers.mp4.iso.samples.VideoSampleEntry;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.media.muxer.framerate.FrameRateAnalyser;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.EXPacketType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Muxes the FLV packets of a live stream (AVC or HEVC video, AAC audio) into fragmented MP4. The
 * output gets one init segment (ftyp + moov) once both sequence headers are known, then one
 * moof + mdat per video frame, holding that frame and the audio frames that came after it.
 * Packets that come before the sequence headers wait in a queue. Both tracks start at the first
 * key frame at decode time 0; a video frame lasts 1/fps, or the time to the next video frame when
 * the frame rate is variable, and an AAC frame lasts its 1024 samples.
 */
public class MP4Muxer {

    /**
     * Ticks per second in the movie header, so times at movie level are in milliseconds.
     */
    private static final int MOVIE_TIMESCALE = 1000;
    /**
     * Indexed by the 4-bit sampling frequency index of an AAC AudioSpecificConfig. Indices 13 to
     * 15 have no entry here, so the metadata's rate is kept for them.
     */
    private static final int[] AAC_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    private final IMuxerPipeline output;
    private final FrameRateAnalyser fpsAnalyser;
    /**
     * When true, a positive timestamp gap between video frames is used as the duration even when a
     * frame rate is known.
     */
    private final boolean isVariableFPS;
    /**
     * When true, a frame followed by a gap longer than one frame time is stretched to cover that
     * gap; see videoDuration.
     */
    private final boolean keyFrameCompensation;
    private final MuxerStats muxerStats;

    private final MP4TrackState videoTrack;
    /**
     * Null when the metadata announces no AAC audio; audio packets are then dropped.
     */
    private final MP4TrackState audioTrack;

    /**
     * Goes from NEED_HEADER_DATA through CAN_GENERATE_HEADER (while the init segment is built) to
     * MAIN_PACKETS, or to CLOSED from closeMuxer. It never goes back, because checkHeaderData only
     * runs in NEED_HEADER_DATA and nothing runs after CLOSED.
     */
    private volatile MP4MuxerState state = MP4MuxerState.NEED_HEADER_DATA;

    /**
     * Packets that arrived before the sequence headers.
     */
    private final MP4PacketCollection headerQueue = new MP4PacketCollection();
    /**
     * The next fragment: the pending video frame first, then the audio frames after it. The
     * frame's duration is known once the next video frame arrives.
     */
    private final MP4PacketCollection fragment = new MP4PacketCollection();

    /**
     * Set by the first video key frame after the headers. Until then, non-key video frames and all
     * audio are dropped.
     */
    private boolean keyFrameSeen = false;
    /**
     * Post-incremented for each fragment, so the first moof carries 1.
     */
    private int sequenceNumber = 1;
    /**
     * Used when neither the frame rate nor the timestamps give a duration; starts at 30 fps.
     */
    private int lastVideoDuration;
    /**
     * Sum of the video durations written so far, in the video time scale; it becomes the next
     * video tfdt.
     */
    private long videoDecodeTime = 0;
    /**
     * Sum of the AAC samples written so far. This is in the audio time scale once the sequence
     * header has set that scale to the sample rate.
     */
    private long audioDecodeTime = 0;

    public MP4Muxer(MP4Metadata metadata, IMuxerPipeline output, FrameRateAnalyser fpsAnalyser, boolean isVariableFPS, boolean keyFrameCompensation) {
        this.output = output;
        this.fpsAnalyser = fpsAnalyser;
        this.isVariableFPS = isVariableFPS;
        this.keyFrameCompensation = keyFrameCompensation;
        this.muxerStats = new MuxerStats(this);

        // MP4Metadata numbers its tracks from 0, MP4 track IDs start at 1.
        MP4Track video = metadata.getMP4Tracks().get(metadata.getVideoTrackID());
        MP4Track audio = metadata.getAudioTrackID() >= 0 ? metadata.getMP4Tracks().get(metadata.getAudioTrackID()) : null;
        // Example: video at index 0 and audio at index 1 become track IDs 1 and 2.
        this.videoTrack = new MP4TrackState(metadata.getVideoTrackID() + 1, video, 0, 0, null);
        // Audio other than mp4a gets no track state, which turns audio off for the whole muxer.
        this.audioTrack = audio != null && "mp4a".equals(audio.getCodecDescription()) ? new MP4TrackState(metadata.getAudioTrackID() + 1, audio, 0, 0, null) : null;
        // Fallback of one frame at 30 fps, e.g. 3000 at a 90000 time scale.
        this.lastVideoDuration = video.getTimeScale() / 30;
    }

    /**
     * Takes the stream's packets in order, from one thread.
     */
    public synchronized void pushPacket(IMediaPacket packet) {
        if (state == MP4MuxerState.CLOSED)
            return;

        // Packets of any other type fall through and are ignored.
        if (packet.getPacketType() == PacketType.VIDEO_PACKET)
            pushVideoPacket((FLVVideoPacket) packet);
        else if (packet.getPacketType() == PacketType.AUDIO_PACKET && audioTrack != null)
            pushAudioPacket((FLVAudioPacket) packet);
    }

    /**
     * Stops the muxer; once this returns, no more output is made.
     */
    public synchronized void closeMuxer() {
        state = MP4MuxerState.CLOSED;
        // Dropping both queues releases the held packets; a pending video frame is then never
        // written.
        headerQueue.clear();
        fragment.clear();
    }

    public MuxerStats getMuxerStats() {
        return muxerStats;
    }

    //==========================================================================
    // Input
    //==========================================================================

    private void pushVideoPacket(FLVVideoPacket packet) {
        if (packet.getAVCPacketType() == AVCPacketType.END_OF_SEQUENCE || packet.getExPacketType() == EXPacketType.SEQUENCE_END) {
            // The stream ends: the last frame goes out with the frame-rate duration.
            if (state == MP4MuxerState.MAIN_PACKETS && !fragment.isEmpty() && fragment.getFirst().getTrackID() == videoTrack.getTrackID())
                writeFragment(null);
            return;
        }
        // Video without a sample entry here (a codec other than AVC and HEVC) is dropped.
        if (packet.getVideoFrameData() == null || videoTrack.getTrackInfo().getCodecDescription() == null)
            return;

        if (packet.getAVCPacketType() == AVCPacketType.SEQUENCE_HEADER || packet.getExPacketType() == EXPacketType.SEQUENCE_START) {
            // Only the first sequence header counts. Later ones are dropped, so a mid-stream codec
            // change does not reach the moov.
            if (state == MP4MuxerState.NEED_HEADER_DATA) {
                videoTrack.setInitlizationData(packet.getVideoFrameData().array());
                checkHeaderData();
            }
            return;
        }
        queuePacket(packet, videoTrack);
    }

    private void pushAudioPacket(FLVAudioPacket packet) {
        if (packet.getAudioCodec() != AudioCodecType.AAC || packet.getAudioFrameData() == null)
            return;

        if (packet.getAudioPacketType() == AudioPacketType.SEQUENCE_HEADER) {
            if (state == MP4MuxerState.NEED_HEADER_DATA) {
                byte[] config = packet.getAudioFrameData().array();
                audioTrack.setInitlizationData(config);
                // The AudioSpecificConfig has the rate the frames are coded at, and the channels.
                MP4Track info = audioTrack.getTrackInfo();
                // The 4-bit rate index spans the low 3 bits of byte 0 and the top bit of byte 1.
                // Example: bytes 0x12 0x10 give (2 << 1) | 0 = 4, which is 44100 Hz, and the
                // channel field is (0x10 >> 3) & 0x0F = 2.
                int rateIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xFF) >> 7);
                if (rateIndex < AAC_SAMPLE_RATES.length) {
                    info.setSampleRate(AAC_SAMPLE_RATES[rateIndex]);
                    // The time scale equals the sample rate, so each AAC frame's duration is
                    // simply its sample count.
                    info.setTimeScale(AAC_SAMPLE_RATES[rateIndex]);
                }
                // A zero channel field leaves the metadata's channel count in place.
                if (((config[1] >> 3) & 0x0F) > 0)
                    info.setChannels((config[1] >> 3) & 0x0F);
                checkHeaderData();
            }
            return;
        }
        queuePacket(packet, audioTrack);
    }

    private void queuePacket(IMediaPacket packet, MP4TrackState track) {
        Integer timestamp = packet.getTimestamp();
        // A missing timestamp counts as 0.
        MP4CachedPacket cached = new MP4CachedPacket(packet, timestamp != null ? timestamp : 0, track.getTrackID());

        // Before the headers, packets wait in arrival order, so the init segment always goes out
        // ahead of any fragment.
        if (state == MP4MuxerState.NEED_HEADER_DATA)
            headerQueue.add(cached);
        else
            addToFragment(cached);
    }

    /**
     * Once every track has its sequence header, sends the init segment and muxes the queue.
     */
    private void checkHeaderData() {
        // Without an audio track, only the video header is awaited.
        if (!videoTrack.isInitializationDataPresent() || (audioTrack != null && !audioTrack.isInitializationDataPresent()))
            return;

        state = MP4MuxerState.CAN_GENERATE_HEADER;
        output.onPacketCreation(ByteBuffer.wrap(buildHeader()));
        muxerStats.markFirstPackageArrival();
        // The state changes before the queue is replayed, so later packets skip the header queue
        // and go straight to addToFragment.
        state = MP4MuxerState.MAIN_PACKETS;

        while (!headerQueue.isEmpty())
            addToFragment(headerQueue.remove());
    }

    private void addToFragment(MP4CachedPacket cached) {
        // Any packet not on the video track is audio. It is appended behind the pending video
        // frame and goes out with it.
        if (cached.getTrackID() != videoTrack.getTrackID()) {
            // Audio starts with the first video key frame.
            if (keyFrameSeen)
                fragment.add(cached);
            return;
        }
        // A decoder can only start at a key frame.
        if (!keyFrameSeen && ((FLVVideoPacket) cached.getPacket()).getVideoFrameType() != VideoFrameType.KEYFRAME)
            return;
        keyFrameSeen = true;

        // This frame completes the pending one: the pending frame's duration comes from the gap to
        // this frame. The pending frame and the audio after it are then written, leaving fragment
        // empty.
        if (!fragment.isEmpty() && fragment.getFirst().getTrackID() == videoTrack.getTrackID())
            writeFragment(cached);
        // The new frame becomes the head; audio that arrives later lines up behind it.
        fragment.addFirst(cached);
    }

    //==========================================================================
    // Output
    //==========================================================================

    /**
     * Duration of the pending video frame in its track's time scale; next is the video frame that
     * follows it, or null at the end of the stream.
     */
    private int videoDuration(MP4CachedPacket video, MP4CachedPacket next) {
        int timeScale = videoTrack.getTrackInfo().getTimeScale();
        double fps = fpsAnalyser != null ? fpsAnalyser.getCurrentFPS() : 0;
        // Example: a 90000 time scale at 25 fps gives 3600. Without an analyser, or at 0 fps, the
        // result is 0.
        int frameTime = fps > 0 ? (int) Math.round(timeScale / fps) : 0;

        int gap = 0;
        if (next != null) {
            Integer delta = next.getPacket().getTimestampDelta();
            // The next packet's own timestamp delta wins when it is positive; otherwise the
            // difference of the two timestamps is used, in milliseconds.
            long milliseconds = delta != null && delta > 0 ? delta : next.getTimeStamp() - video.getTimeStamp();
            // Converted to the time scale in long arithmetic and clamped at 0, so a timestamp that
            // goes backwards yields no gap. Example: 40 ms at 90000 gives 3600.
            gap = (int) Math.max(0, milliseconds * timeScale / 1000);
        }

        // With a variable frame rate, or no frame rate at all, the measured gap decides. At the
        // end of the stream, or with no gap, the code falls through.
        if ((isVariableFPS || frameTime == 0) && gap > 0)
            return gap;
        // With no rate and no gap, the last written duration is repeated.
        if (frameTime == 0)
            return lastVideoDuration;
        // Key frame compensation: a frame followed by missing frames is shown until the next one.
        if (keyFrameCompensation && gap > frameTime)
            video.setMultiplier((double) gap / frameTime);
        return (int) Math.round(frameTime * video.getMultiplier());
    }

    /**
     * Sends the pending video frame and the audio frames after it as one moof + mdat.
     */
    private void writeFragment(MP4CachedPacket next) {
        // The head is always the pending video frame; both callers check this before calling.
        MP4CachedPacket video = fragment.removeFirst();
        FLVVideoPacket videoPacket = (FLVVideoPacket) video.getPacket();
        int videoTimeScale = videoTrack.getTrackInfo().getTimeScale();
        int duration = videoDuration(video, next);
        // Kept as the fallback for a later frame that has neither a rate nor a gap.
        lastVideoDuration = duration;

        byte[] videoData = videoPacket.getVideoFrameData().array();
        boolean isKeyFrame = videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME;
        ArrayList<TrackRunSample> videoSamples = new ArrayList<>();
        // The composition offset is converted from milliseconds to the time scale, e.g. 80 ms at
        // 90000 gives 7200.
        videoSamples.add(new TrackRunSample(duration, videoData.length, 0, videoPacket.getCompositionTime() * videoTimeScale / 1000));
        // The first-sample flags mark a key frame as a sync sample; any other frame depends on
        // earlier frames and is not a sync sample.
        TrackRunBox videoRun = new TrackRunBox(TFRunFlags.DEFAULT_VIDEO_BOX_FLAG, 0, videoSamples,
                isKeyFrame ? SampleFlags.SAMPLE_DEPENDS_ON_NO_OTHERS : SampleFlags.SAMPLE_DEPENDS_ON_OTHER | SampleFlags.SAMPLE_IS_NOT_SYNC);

        List<TrackFragmentBox> trackFragments = new ArrayList<>();
        // The video tfdt is the running total before this frame's duration is added below.
        trackFragments.add(trackFragment(videoTrack, videoDecodeTime, videoRun));
        // Video bytes come first in the mdat and audio after them; the data offsets set below
        // depend on that order.
        MediaDataBox mdat = new MediaDataBox(videoData);

        muxerStats.addVideoDuration((double) duration / videoTimeScale);
        muxerStats.incrementVideoFrameCount();
        videoDecodeTime += duration;

        TrackRunBox audioRun = null;
        if (!fragment.isEmpty()) {
            ArrayList<TrackRunSample> audioSamples = new ArrayList<>();
            // The audio run starts at the audio decode time from before this batch.
            long decodeTime = audioDecodeTime;
            for (MP4CachedPacket audio : fragment) {
                FLVAudioPacket audioPacket = (FLVAudioPacket) audio.getPacket();
                byte[] audioData = audioPacket.getAudioFrameData().array();
                // Each AAC sample's duration is its sample count, which matches the audio time
                // scale.
                audioSamples.add(new TrackRunSample(audioPacket.getAudioSamples(), audioData.length));
                mdat.appendData(audioData);
                audioDecodeTime += audioPacket.getAudioSamples();
                muxerStats.addAudioDuration((double) audioPacket.getAudioSamples() / audioTrack.getTrackInfo().getTimeScale());
                muxerStats.incrementAudioFrameCount();
            }
            // Together with removeFirst above, this leaves fragment empty for the next video
            // frame.
            fragment.clear();
            audioRun = new TrackRunBox(TFRunFlags.DEFAULT_AUDIO_B0X_FLAG, 0, audioSamples);
            trackFragments.add(trackFragment(audioTrack, decodeTime, audioRun));
        }

        // Sample data offsets count from the start of the moof: past it and the mdat header.
        MovieFragmentBox moof = new MovieFragmentBox(new MovieFragmentHeaderBox(sequenceNumber++), trackFragments);
        // The moof is built once only to measure it, and the offsets set afterwards rely on that
        // size. Example: a 600-byte moof puts video data at offset 608, and audio at 608 plus the
        // video size.
        int dataOffset = moof.build().length + 8;
        videoRun.setDataOffset(dataOffset);
        if (audioRun != null)
            audioRun.setDataOffset(dataOffset + videoData.length);

        ByteBuffer chunk = new DataChunk(moof, mdat, isKeyFrame).compile();
        // flip sets the limit to what was written and rewinds, so the output reads the chunk from
        // its start.
        chunk.flip();
        muxerStats.signTempo();
        output.onPacketCreation(chunk);
    }

    private TrackFragmentBox trackFragment(MP4TrackState track, long decodeTime, TrackRunBox run) {
        return new TrackFragmentBox(new TrackFragmentHeaderBox(TrackFragmentFlags.DEFAULT_BASE_IS_MOOF, track.getTrackID()),
                new TrackFragmentDecodeTimeBox(decodeTime), run);
    }

    //==========================================================================
    // Init segment
    //==========================================================================

    private byte[] buildHeader() {
        MP4Track video = videoTrack.getTrackInfo();
        String codec = video.getCodecDescription();
        // avc1 carries an avcC box, hvc1 an hvcC box, each holding the sequence header's record.
        VideoSampleEntry videoEntry = new VideoSampleEntry(codec, 1, (int) video.getWidth(), (int) video.getHeight());
        // The box type is the codec's first three letters plus C, e.g. hvc1 gives hvcC.
        videoEntry.addEntry(new RawCodecBox(codec.substring(0, 3) + "C", videoTrack.getInitializationData()));

        MovieHeaderBox movieHeader = new MovieHeaderBox(MOVIE_TIMESCALE, 0, (audioTrack != null ? audioTrack : videoTrack).getTrackID() + 1);
        // The default flags make every sample a dependent, non-sync one; key frames override this
        // in their trun.
        TrackExtendsBox videoExtends = new TrackExtendsBox(videoTrack.getTrackID(), 1, 0, 0, SampleFlags.SAMPLE_DEPENDS_ON_OTHER | SampleFlags.SAMPLE_IS_NOT_SYNC);
        MovieBox movie;
        if (audioTrack == null) {
            movie = new MovieBox(movieHeader, new MovieExtendsBox(new MediaExtendsHeaderBox(0), videoExtends), trackBox(videoTrack, videoEntry));
        } else {
            MP4Track audio = audioTrack.getTrackInfo();
            AudioSampleEntry audioEntry = new AudioSampleEntry("mp4a", 1, audio.getChannels(), 16, audio.getSampleRate());
            audioEntry.addEntry(new RawCodecBox("esds", buildESDescriptor(audioTrack.getInitializationData())));
            movie = new MovieBox(movieHeader,
                    new MovieExtendsBox(new MediaExtendsHeaderBox(0), videoExtends, new TrackExtendsBox(audioTrack.getTrackID(), 1, 0, 0, 0)),
                    trackBox(videoTrack, videoEntry), trackBox(audioTrack, audioEntry));
        }

        byte[] fileType = new FileTypeBox().build();
        byte[] movieBytes = movie.build();
        // The init segment is ftyp followed by moov, in one array.
        return ByteBuffer.allocate(fileType.length + movieBytes.length).put(fileType).put(movieBytes).array();
    }

    /**
     * A track with empty sample tables; its samples come in the fragments.
     */
    private TrackBox trackBox(MP4TrackState track, AbstractBox sampleEntry) {
        MP4Track info = track.getTrackInfo();
        boolean isVideo = track == videoTrack;

        SampleTableBox sampleTable = new SampleTableBox(new SampleDescriptionBox(0, sampleEntry), new DecodingTimeToSampleBox(0),
                new SampleToChunkBox(0), new SampleSizeBox(0), new ChunkOffsetBox(0));
        DataInformationBox dataInformation = new DataInformationBox(new DataReferenceBox(0, new DataReferenceURLBox(1)));
        MediaInformationBox mediaInformation = isVideo
                ? new MediaInformationBox(new VideoMediaHeaderBox(1), dataInformation, sampleTable)
                : new MediaInformationBox(new SoundMediaHeaderBox(0), dataInformation, sampleTable);
        MediaBox media = new MediaBox(new MediaHeaderBox(info.getTimeScale(), 0, info.getLanguage()),
                new HandlerReferenceBox(isVideo ? "vide" : "soun", isVideo ? "VideoHandler" : "SoundHandler"), mediaInformation);

        TrackHeaderBox trackHeader = new TrackHeaderBox(TrackFlags.TRACK_ENABLED | TrackFlags.TRACK_IN_MOVIE, track.getTrackID(), 0,
                (int) info.getWidth(), (int) info.getHeight());
        return new TrackBox(trackHeader, new EditBox(new EditListBox(new EditListEntry(0, 0, 1.0))), media);
    }

    /**
     * The esds payload: version and flags, then an ES descriptor (tag 3) holding the decoder
     * config (tag 4, AAC audio) with the AudioSpecificConfig (tag 5), and the SL config (tag 6).
     */
    private byte[] buildESDescriptor(byte[] audioSpecificConfig) {
        // 13 bytes of decoder config fields, plus the 2-byte header of the tag 5 descriptor and
        // the config itself. A 2-byte config gives 17.
        int decoderConfigLength = 13 + 2 + audioSpecificConfig.length;
        // 4 bytes of version and flags, 2 for the tag 3 header, 3 for the ES ID and flags, 2 for
        // the tag 4 header, then the decoder config and 3 for the SL descriptor. That totals 31
        // for a 2-byte config.
        ByteBuffer esds = ByteBuffer.allocate(4 + 2 + 3 + 2 + decoderConfigLength + 3);
        esds.putInt(0);
        // The ES descriptor's length covers everything after its own header: 3 + 2 + 17 + 3 = 25
        // in that example. Every length is written as a single byte.
        esds.put((byte) 0x03).put((byte) (3 + 2 + decoderConfigLength + 3)).putShort((short) audioTrack.getTrackID()).put((byte) 0);
        esds.put((byte) 0x04).put((byte) decoderConfigLength).put((byte) 0x40).put((byte) 0x15);
        // Three bytes of buffer size and the two 32-bit bitrates, all left at zero.
        esds.put(new byte[3]).putInt(0).putInt(0);
        esds.put((byte) 0x05).put((byte) audioSpecificConfig.length).put(audioSpecificConfig);
        esds.put((byte) 0x06).put((byte) 0x01).put((byte) 0x02);
        return esds.array();
    }
}
