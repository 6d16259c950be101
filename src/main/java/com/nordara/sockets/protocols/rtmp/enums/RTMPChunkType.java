/*
 * Names the four chunk header formats by their two-bit format number. valueOf maps a byte back to
 * its constant through a table filled once when the class loads, and any other byte throws
 * IllegalArgumentException.
 */
package com.nordara.sockets.protocols.rtmp.enums;

import java.util.HashMap;
import java.util.Map;

public enum RTMPChunkType {
    FMT_0((byte)0x00),
    FMT_1((byte) 0x01),
    FMT_2((byte)0x02),
    FMT_3((byte)0x03);

    private final byte value;

    RTMPChunkType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }


    // Reverse-lookup map
    private static final Map<Byte, RTMPChunkType> quickLookupMap = new HashMap<>();

    static
    {
        for (RTMPChunkType chunkType : RTMPChunkType.values())
            quickLookupMap.put(chunkType.getValue(), chunkType);
    }

    public static RTMPChunkType valueOf(byte chunkType) {
        if(quickLookupMap.containsKey(chunkType)){
            return quickLookupMap.get(chunkType);
        } else {
            throw new IllegalArgumentException("Unknown message type byte: ");
        }

    }
}
