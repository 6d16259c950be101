/*
 * Defines what the message encoder reads from a frame: message type, timestamp or delta, body
 * bytes, chunk stream ID, message stream ID, and whether a full header is forced.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public interface IRTMPFrame extends IFramedata {

    RTMPFrameType getRTMPFrameType();
    RTMPHeader getHeader();
    Integer getTimestamp();
    Integer getTimestampDelta();

    ByteBuffer encodePayload();

    int getOutBoundCSID();
    void setOutBoundCSID(int outBoundCSID);

    int getStreamID();
    void setStreamID(int streamID);

    boolean isForceFMT0();
    void setForcedFMT0(boolean force);

}
