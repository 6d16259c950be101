/*
 * Static, stateless helpers that move millisecond timestamps to and from their 4-byte form and
 * concatenate partial buffers.
 */
package com.nordara.sockets.util;

import java.nio.ByteBuffer;

/**
 * Buffer helpers for the RTMP handshake timestamps and for joining partial reads.
 */
public class ByteBufferUtils {

    /**
     * The low 32 bits of a millisecond timestamp as 4 big-endian bytes, position 0.
     */
    public static ByteBuffer timestampTo4Bytes(long timestamp) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The absolute putInt leaves position at 0, so the buffer reads from the start;
        // 0x1_0000_0005 becomes bytes 00 00 00 05.
        buffer.putInt(0, (int) timestamp);
        return buffer;
    }

    /**
     * Widens a 32-bit handshake time to a full timestamp, taking the high bits from reference.
     */
    public static long intToTimestamp(long reference, int value) {
        // The mask stops sign extension: value -1 with reference 0x1_0000_0000 gives
        // 0x1_FFFF_FFFF.
        return (reference & 0xFFFFFFFF00000000L) | (value & 0xFFFFFFFFL);
    }

    /**
     * The remaining bytes of first followed by those of second, position 0; second itself when
     * first is null.
     */
    public static ByteBuffer join(ByteBuffer first, ByteBuffer second) {
        if (first == null) {
            return second;
        }
        ByteBuffer joined = ByteBuffer.allocate(first.remaining() + second.remaining());
        // Both sources are consumed to their limits, and flip sets the limit to the total length
        // with position 0.
        joined.put(first).put(second).flip();
        return joined;
    }
}
