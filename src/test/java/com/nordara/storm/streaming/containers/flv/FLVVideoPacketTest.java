package com.nordara.storm.streaming.containers.flv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FLVVideoPacketTest {

    @Test
    void hevcSequenceStartKeepsTheWholeRecord() {
        byte[] record = { 1, 2, 3, 4, 5, 6 };
        // Enhanced header: key frame, packet type SEQUENCE_START, FourCC hvc1, then the hvcC record.
        ByteBuffer tag = ByteBuffer.allocate(5 + record.length).put((byte) 0x90).put("hvc1".getBytes(StandardCharsets.US_ASCII)).put(record);
        assertArrayEquals(record, new FLVVideoPacket(tag, 0, 0).getVideoFrameData().array());
    }
}
