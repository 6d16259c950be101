/*
 * Holds one video message payload typed VIDEO and hands back the same buffer both as payload data
 * and as the encoded payload. A frame built from a header takes an absolute timestamp when the
 * header is chunk type FMT_0 and only a delta otherwise, and gets outbound chunk stream ID 12.
 * Locally built frames take their chunk stream and timing from the caller. Two checks read the
 * first bytes of the buffer to spot a key frame and a decoder configuration record.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPChunkType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPVideoFrame extends AbstractRTMPFrame
{
    /**
     * Static, so one switch covers every instance; when true, the header constructor prints each
     * frame's timing.
     */
    private static boolean IS_DEBUG = false;
    private ByteBuffer data;
    private int chunkStreamID;
    private int duration = 0;

    public RTMPVideoFrame( RTMPHeader header, ByteBuffer data )
    {
        super( header );
        this.data = data;
        frameType = RTMPFrameType.VIDEO;
        outBoundCSID = 12;
        if( header.getChunkType() == RTMPChunkType.FMT_0 )
            timestamp = header.getTimestamp();
        else
            timestampDelta = header.getTimestampDelta();

        if( IS_DEBUG )
            System.out.println( "Video | ts: " + timestamp + " | d: " + timestampDelta + " | fmt: " + header.getChunkType() );
    }

    public RTMPVideoFrame( ByteBuffer data, int chunkStreamID, int timestamp, int timestampDelta )
    {
        super( null );
        this.data = data;
        frameType = RTMPFrameType.VIDEO;
        outBoundCSID = chunkStreamID;
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
    }

    public RTMPVideoFrame( ByteBuffer data, int chunkStreamID, int timestamp, int timestampDelta, int duration )
    {
        super( null );
        this.data = data;
        frameType = RTMPFrameType.VIDEO;
        outBoundCSID = chunkStreamID;
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
        this.duration = duration;
        // Only this constructor sets stream ID 1; the other constructors leave streamID untouched.
        streamID = 1;
    }

    public boolean isH264KeyFrame()
    {
        // Reads absolute index 0 whatever the buffer's position is; a buffer with capacity 1 is
        // never reported as a key frame.
        return (data.capacity() > 1 && data.get( 0 ) == 0x17);
    }

    public boolean isAVCDecoderConfigurationRecord()
    {
        // Adds a test that byte 1 is 0x00 to the key frame test, so capacity must be at least 3.
        return (isH264KeyFrame() && data.capacity() > 2 && data.get( 1 ) == 0x00);
    }

    @Override
    public ByteBuffer getPayloadData()
    {
        return data;
    }

    @Override
    public ByteBuffer encodePayload()
    {
        return data;
    }

    public int getDuration()
    {
        return duration;
    }
}
