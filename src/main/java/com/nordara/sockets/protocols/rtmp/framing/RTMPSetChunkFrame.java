/*
 * Wraps a chunk-size value in a frame typed SET_CHUNK_SIZE, either from a parsed header or with a
 * null header for building outgoing frames, and encodes it as a four-byte payload.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPSetChunkFrame extends AbstractRTMPFrame
{
    private int chunkSize;

    public RTMPSetChunkFrame( RTMPHeader header, int chunkSize )
    {
        super( header );
        this.chunkSize = chunkSize;
        frameType = RTMPFrameType.SET_CHUNK_SIZE;

    }

    public RTMPSetChunkFrame( int chunkSize )
    {
        super( null );
        this.chunkSize = chunkSize;
        frameType = RTMPFrameType.SET_CHUNK_SIZE;

    }

    @Override
    public ByteBuffer encodePayload()
    {
        // ByteBuffer writes big-endian by default, so a size of 4096 becomes bytes 00 00 10 00.
        return ByteBuffer.allocate( 4 ).putInt( chunkSize );
    }

    public int getChunkSize()
    {
        return chunkSize;
    }

}
