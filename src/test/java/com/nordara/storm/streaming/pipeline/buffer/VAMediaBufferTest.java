/*
 * Fills a buffer with alternating video and audio packets of duration 40, polls two of them out,
 * and compares the buffered time with the total video time added.
 */
package com.nordara.storm.streaming.pipeline.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VAMediaBufferTest {

    @Test
    void bufferSizeIsTheTimeStillBuffered() throws Exception {
        VAMediaBuffer buffer = new VAMediaBuffer(null);
        for (int i = 0; i < 3; i++) {
            buffer.add(packet(new FLVVideoPacket(), 40));
            buffer.add(packet(new FLVAudioPacket(), 40));
        }
        buffer.poll(0, TimeUnit.MILLISECONDS);
        buffer.poll(0, TimeUnit.MILLISECONDS);

        // In all, 120 of video time went in and 80 remains after two polls, so the polls removed
        // 40 from the buffered size. The total video time is not reduced by polling.
        assertEquals(80, buffer.getBufferSize());
        assertEquals(120, buffer.getTotalVideoTime());
    }

    private static IMediaPacket packet(IMediaPacket packet, int duration) {
        packet.setDuration(duration);
        return packet;
    }
}
