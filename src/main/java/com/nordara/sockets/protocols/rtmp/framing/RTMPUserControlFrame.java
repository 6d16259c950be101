/*
 * Carries a user control event made of a control type and one int value, in a frame typed
 * USER_CONTROL_MESSAGE. Incoming frames keep their parsed header, while the header-less
 * constructors build outgoing frames. The four-argument constructor also sets the outbound chunk
 * stream ID and the message stream ID.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;

import java.nio.ByteBuffer;

public class RTMPUserControlFrame extends AbstractRTMPFrame
{
    private RTMPUserControlType controlType;
    private int value;

    public RTMPUserControlFrame(RTMPHeader header, RTMPUserControlType controlType, int value )
    {
        super( header );
        this.controlType = controlType;
        this.value = value;
        frameType = RTMPFrameType.USER_CONTROL_MESSAGE;
    }

    public RTMPUserControlFrame( RTMPUserControlType controlType, int value )
    {
        super( null );
        this.controlType = controlType;
        this.value = value;
        frameType = RTMPFrameType.USER_CONTROL_MESSAGE;
    }

    public RTMPUserControlFrame( RTMPUserControlType controlType, int value, int outBoundCSID, int streamID )
    {
        super( null );
        this.controlType = controlType;
        this.value = value;
        frameType = RTMPFrameType.USER_CONTROL_MESSAGE;
        this.outBoundCSID = outBoundCSID;
        this.streamID = streamID;
    }

    public RTMPUserControlType getUserMessageType()
    {
        return controlType;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public ByteBuffer encodePayload()
    {
        // Six bytes hold a two-byte type code followed by a four-byte value, so type code 0 with
        // value 1 encodes as 00 00 00 00 00 01.
        ByteBuffer buffer = ByteBuffer.allocate( 6 );
        // The short cast keeps only the low 16 bits of the type's value.
        buffer.putShort( (short) controlType.getValue() );
        buffer.putInt( value );
        return buffer;
    }
}
