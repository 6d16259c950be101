/*
 * Lists user control event kinds with their numeric codes and resolves a code back to its constant
 * through a map built once at class load. Codes 4 and 5 have no constant, so valueOf throws
 * IllegalArgumentException for them as it does for any unlisted code.
 */
package com.nordara.sockets.protocols.rtmp.enums;

import java.util.HashMap;
import java.util.Map;

public enum RTMPUserControlType {
    STREAM_BEGIN(0x00),
    STREAM_END_OF_FILE(0x01),
    STREAM_DRY(0x02),
    SET_BUFFER_LENGTH(0x03),
    PING_REQUEST(0x06),
    PING_RESPONSE(0x07);

    private final int value;


    RTMPUserControlType(int value) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }


    // Reverse-lookup map
    private static final Map<Integer, RTMPUserControlType> quickLookupMap = new HashMap<>();

    static
    {
        for (RTMPUserControlType controlType : RTMPUserControlType.values())
            quickLookupMap.put(controlType.getValue(), controlType);
    }

    public static RTMPUserControlType valueOf(int controlType) {
        if(quickLookupMap.containsKey(controlType)){
            return quickLookupMap.get(controlType);
        } else {
            throw new IllegalArgumentException("Unknown message type byte: " + controlType);
        }

    }
}
