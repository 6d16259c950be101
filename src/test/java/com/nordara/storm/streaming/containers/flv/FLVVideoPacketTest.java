/*
 * Wraps enhanced video tags built by tag() in packets. It checks what the parser keeps as frame
 * data for a sequence start and for coded frames, and that a FourCC it does not handle is reported
 * as an unknown codec instead of failing.
 */
package com.nordara.storm.streaming.containers.flv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.streaming.containers.types.VideoCodecType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FLVVideoPacketTest {

    @Test
    void hevcSequenceStartKeepsTheWholeRecord() {
        byte[] record = { 1, 2, 3, 4, 5, 6 };
        // Enhanced header: key frame, packet type SEQUENCE_START, FourCC hvc1, then the hvcC record.
        assertArrayEquals(record, new FLVVideoPacket(tag(0x90, "hvc1", record), 0, 0).getVideoFrameData().array());
    }

    @Test
    void vp9CodedFramesKeepTheWholeFrameAndUnknownCodecsParse() {
        byte[] frame = { 1, 2, 3, 4, 5, 6 };
        // Packet type CODED_FRAMES: a VP9 frame has no composition time before it.
        FLVVideoPacket vp9 = new FLVVideoPacket(tag(0x91, "vp09", frame), 0, 0);
        // Because VP9 frames carry no composition time, all six body bytes must come back as the
        // frame.
        assertTrue(vp9.isValid());
        assertArrayEquals(frame, vp9.getVideoFrameData().array());

        // A FourCC not handled here, such as avc1 from a newer encoder, is an unknown codec.
        assertEquals(VideoCodecType.UNKNOWN, new FLVVideoPacket(tag(0x91, "avc1", frame), 0, 0).getVideoCodecType());
    }

    /**
     * An enhanced video tag: the first byte, the FourCC, then the body.
     */
    private static ByteBuffer tag(int firstByte, String fourCC, byte[] body) {
        // The five is one header byte plus the four ASCII FourCC bytes, so a six-byte body gives
        // an eleven-byte tag.
        return ByteBuffer.allocate(5 + body.length).put((byte) firstByte).put(fourCC.getBytes(StandardCharsets.US_ASCII)).put(body);
    }
}
