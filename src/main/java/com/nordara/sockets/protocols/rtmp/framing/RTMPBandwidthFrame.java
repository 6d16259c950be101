/*
 * Carries a SET_PEER_BANDWIDTH body of five bytes: a 4-byte big-endian value, then the type
 * narrowed to its low 8 bits.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPBandwidthFrame extends AbstractRTMPFrame {

    private int ackSize;
    private int type;

    public RTMPBandwidthFrame(RTMPHeader header, int ackSize, int type){
        super(header);
        this.ackSize = ackSize;
        this.type = type;
        this.frameType = RTMPFrameType.SET_PEER_BANDWIDTH;
    }

    public RTMPBandwidthFrame(int ackSize, int type){
        super(null);
        this.ackSize = ackSize;
        this.type = type;
        this.frameType = RTMPFrameType.SET_PEER_BANDWIDTH;
    }

    public ByteBuffer encodePayload() {
        // The position ends at 5. The encoder resets it and sends all five bytes.
        return ByteBuffer.allocate(5).putInt(ackSize).put((byte)type);
    }

    public int getAckSize(){
        return ackSize;
    }

    public int getType(){
        return type;
    }
}
