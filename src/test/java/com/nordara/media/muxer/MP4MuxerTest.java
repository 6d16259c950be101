/*
 * Builds a five-second FLV with ffmpeg, parses its audio and video tags, and replays them into
 * MP4Muxer the way a viewer joining at 1.5 s would receive them. First come the sequence header,
 * last key frame and following frames that a MediaCache holds, then every later tag live. The
 * muxed buffers are joined into a file, which ffmpeg must decode without errors and ffprobe must
 * report as H.264, plus AAC when audio is on. ffmpeg and ffprobe must be on the PATH.
 */
package com.nordara.media.muxer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FLV made by ffmpeg, fed to MP4Muxer the way HLSControlHarness feeds a viewer who joins at 1.5 s
 * (primed from the source's MediaCache, then live), checked with ffprobe.
 */
class MP4MuxerTest {

    @TempDir
    Path dir;

    @Test
    void muxesVideoAndAudio() throws Exception {
        String[] streams = mux(true);
        assertEquals(2, streams.length);
        assertEquals("h264,4.000000", streams[0]);
        assertEquals("aac", streams[1].split(",")[0]);
        // Audio duration is only checked to within 0.2 s, while the video must be exactly 4 s.
        assertEquals(4.0, Double.parseDouble(streams[1].split(",")[1]), 0.2);
    }

    @Test
    void muxesVideoOnly() throws Exception {
        assertArrayEquals(new String[] { "h264,4.000000" }, mux(false));
    }

    /**
     * Returns ffprobe's codec and duration per stream; the muxed video runs from the key frame at
     * 1 s to the end at 5 s. The video-only run takes frame durations from the timestamps.
     */
    private String[] mux(boolean withAudio) throws Exception {
        Path flv = dir.resolve("in.flv");
        List<String> ffmpeg = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25"));
        if (withAudio)
            ffmpeg.addAll(List.of("-f", "lavfi", "-i", "sine=sample_rate=44100"));
        // At 25 fps, -g 25 puts a key frame at 0, 1, 2, 3 and 4 s. The last one before the 1.5 s
        // join is at 1 s, which is why the muxed video lasts 5 − 1 = 4 s.
        ffmpeg.addAll(List.of("-t", "5", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-f", "flv", flv.toString()));
        // With -v error and stderr merged into the output, an empty result means ffmpeg reported
        // nothing.
        assertEquals("", run(ffmpeg));

        // All values are Doubles, as AMF0 numbers are.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("width", 320.0);
        properties.put("height", 240.0);
        properties.put("framerate", 25.0);
        properties.put("videocodecid", 7.0);
        properties.put("audiosamplerate", 44100.0);
        if (withAudio)
            properties.put("audiocodecid", 10.0);
        StreamMetaData metaData = new StreamMetaData();
        metaData.parse(properties);
        MediaCache source = new MediaCache();
        source.addMetaData(metaData);

        // Without audio in the metadata there is no audio track.
        MP4Metadata mp4Metadata = new MP4Metadata(metaData);
        assertEquals(withAudio ? 2 : 1, mp4Metadata.getMP4Tracks().size());
        List<ByteBuffer> output = new ArrayList<>();
        MP4Muxer muxer = new MP4Muxer(mp4Metadata, output::add, source.getFPSAnalyser(), !withAudio, false);

        List<IMediaPacket> packets = readTags(Files.readAllBytes(flv));
        int i = 0;
        // Caches every tag before 1500 ms, the join point, leaving i at the first tag the viewer
        // gets live. The loop has no bounds check, so it relies on the file running past 1.5 s.
        for (; packets.get(i).getTimestamp() < 1500; i++)
            addToCache(source, packets.get(i));

        // Primes the muxer in decoding order: the decoder configuration comes before the key
        // frame, and the frames that depend on it follow. The audio header goes last, before any
        // live audio.
        IVideoPacket header = (IVideoPacket) source.getVideoSeqHeader().copy();
        IVideoPacket keyFrame = (IVideoPacket) source.getLastKeyFrame().copy();
        muxer.pushPacket(header);
        muxer.pushPacket(keyFrame);
        for (IMediaPacket packet : source.getIntermediateFrames())
            muxer.pushPacket(packet.copy());
        if (withAudio)
            muxer.pushPacket(source.getAudioSeqHeader().copy());

        // The last tag is ffmpeg's AVC end of sequence, which MediaCache must take too.
        for (; i < packets.size(); i++) {
            // Each live tag goes to the cache as well as to the muxer, as a source would feed
            // both.
            addToCache(source, packets.get(i));
            muxer.pushPacket(packets.get(i));
        }
        muxer.closeMuxer();
        assertEquals(4.0, muxer.getMuxerStats().getTotalVideoDuration(), 1e-9);

        Path mp4 = dir.resolve("out.mp4");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies each buffer from its position to its limit, in the order the muxer emitted them.
        for (ByteBuffer buffer : output)
            bytes.write(buffer.array(), buffer.position(), buffer.remaining());
        Files.write(mp4, bytes.toByteArray());

        // Decoding the whole file to the null output makes any malformed sample show up as error
        // text.
        assertEquals("", run(List.of("ffmpeg", "-v", "error", "-i", mp4.toString(), "-f", "null", "-")));
        // csv=p=0 prints one codec_name,duration line per stream, with video first.
        return run(List.of("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,duration", "-of", "csv=p=0", mp4.toString())).split("\n");
    }

    private static void addToCache(MediaCache cache, IMediaPacket packet) {
        // Anything that is not video is taken as audio; readTags returns only these two types.
        if (packet instanceof IVideoPacket)
            cache.add((IVideoPacket) packet);
        else
            cache.add((IAudioPacket) packet);
    }

    /**
     * Audio and video tags of an FLV file; deltas are per type, as on RTMP chunk streams.
     */
    private static List<IMediaPacket> readTags(byte[] flv) {
        ByteBuffer in = ByteBuffer.wrap(flv);
        // Skips the 9-byte FLV header and the 4-byte size of the nonexistent previous tag.
        in.position(13);
        // Holds the last timestamp per tag type, with index 0 for audio (type 8) and index 1 for
        // video (type 9). The first tag of each type therefore gets its whole timestamp as its
        // delta.
        int[] lastTimestamp = new int[2];
        List<IMediaPacket> packets = new ArrayList<>();
        // A tag header is 11 bytes, so with fewer bytes left no further tag can start.
        while (in.remaining() > 11) {
            int type = in.get();
            // Reads a 24-bit big-endian size. The short is shifted up and masked to drop its sign
            // extension, then the low byte is added; bytes 00 01 02 give 0x000102 = 258.
            int size = in.getShort() << 8 & 0xFFFF00 | in.get() & 0xFF;
            // The fourth byte is the extended timestamp and becomes bits 24 to 31.
            int timestamp = in.getShort() << 8 & 0xFFFF00 | in.get() & 0xFF | (in.get() & 0xFF) << 24;
            // Skips the 3-byte stream id.
            in.position(in.position() + 3);
            ByteBuffer data = ByteBuffer.wrap(Arrays.copyOfRange(flv, in.position(), in.position() + size));
            // Moves past the body and the 4-byte previous-tag size that trails each tag.
            in.position(in.position() + size + 4);
            // Tags of any other type, such as script data, are skipped.
            if (type == 8)
                packets.add(new FLVAudioPacket(data, timestamp, timestamp - lastTimestamp[0]));
            else if (type == 9)
                packets.add(new FLVVideoPacket(data, timestamp, timestamp - lastTimestamp[1]));
            if (type == 8 || type == 9)
                lastTimestamp[type - 8] = timestamp;
        }
        return packets;
    }

    private static String run(List<String> command) throws Exception {
        // stderr is merged so that one string carries all diagnostics. The output is read to its
        // end before waitFor, so a full pipe cannot stall the process; the exit code is not
        // checked.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return text;
    }
}
