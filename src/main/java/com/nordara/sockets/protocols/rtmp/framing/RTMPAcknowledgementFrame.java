/*
 * Carries a single 4-byte value as an ACKNOWLEDGEMENT body, written big-endian. A frame can be
 * built either from a parsed header or with a null header.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPAcknowledgementFrame extends AbstractRTMPFrame {

    private int ackSize;

    public RTMPAcknowledgementFrame(RTMPHeader header, int ackSize){
        super(header);
        this.ackSize = ackSize;
        this.frameType = RTMPFrameType.ACKNOWLEDGEMENT;
    }

    public RTMPAcknowledgementFrame(int ackSize){
        super(null);
        this.ackSize = ackSize;
        this.frameType = RTMPFrameType.ACKNOWLEDGEMENT;
    }

    public ByteBuffer encodePayload() {
        return ByteBuffer.allocate(4).putInt(ackSize);
    }

    public int getAckSize(){
        return ackSize;
    }
}
