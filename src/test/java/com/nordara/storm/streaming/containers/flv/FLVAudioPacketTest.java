/*
 * Builds an audio packet from a five-byte tag, sets its original ID and duration, and checks that
 * copy() keeps both fields and gives the same toString() as the source packet.
 */
package com.nordara.storm.streaming.containers.flv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.storm.streaming.containers.IMediaPacket;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class FLVAudioPacketTest {

    @Test
    void copyOfAParsedPacketStaysValid() {
        // AAC, 44 kHz, 16-bit stereo, a raw frame.
        FLVAudioPacket packet = new FLVAudioPacket(ByteBuffer.wrap(new byte[] { (byte) 0xAF, 1, 0x21, 0x10, 0x04 }), 0, 0);
        packet.setOriginalID(7);
        packet.setDuration(23);

        IMediaPacket copy = packet.copy();
        assertEquals(packet.toString(), copy.toString());
        assertEquals(7, copy.getOriginalID());
        assertEquals(23, copy.getDuration());
    }
}
