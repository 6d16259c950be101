/*
 * Carries a chunk stream ID as a 4-byte body for an ABORT message.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPAbortFrame extends AbstractRTMPFrame {

    private int chunkStreamID;

    public RTMPAbortFrame(RTMPHeader header, int chunkStreamID){
        super(header);
        this.chunkStreamID = chunkStreamID;
        this.frameType = RTMPFrameType.ABORT;
    }

    public RTMPAbortFrame(int chunkStreamID){
        super(null);
        this.chunkStreamID = chunkStreamID;
        this.frameType = RTMPFrameType.ABORT;
    }

    public ByteBuffer encodePayload() {
        // putInt leaves the position at 4. The encoder resets the position and takes the capacity
        // as length, so all four big-endian bytes are sent.
        return ByteBuffer.allocate(4).putInt(chunkStreamID);
    }

    public int getChunkStreamID(){
        return chunkStreamID;
    }
}
