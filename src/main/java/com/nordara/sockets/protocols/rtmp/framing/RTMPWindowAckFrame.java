/*
 * Wraps the window acknowledgement size in a frame typed WINDOW_ACKNOWLEDGEMENT_SIZE, built from a
 * parsed header or with a null header for outgoing use, and encodes the size as one four-byte int.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPWindowAckFrame extends AbstractRTMPFrame
{
    private int ackSize;

    public RTMPWindowAckFrame( RTMPHeader header, int ackSize )
    {
        super( header );
        this.ackSize = ackSize;
        frameType = RTMPFrameType.WINDOW_ACKNOWLEDGEMENT_SIZE;
    }

    public RTMPWindowAckFrame( int ackSize )
    {
        super( null );
        this.ackSize = ackSize;
        frameType = RTMPFrameType.WINDOW_ACKNOWLEDGEMENT_SIZE;
    }

    public int getAckSize()
    {
        return ackSize;
    }

    @Override
    public ByteBuffer encodePayload()
    {
        // Big-endian order makes 2500000 encode as 00 26 25 A0.
        return ByteBuffer.allocate( 4 ).putInt( ackSize );
    }
}
