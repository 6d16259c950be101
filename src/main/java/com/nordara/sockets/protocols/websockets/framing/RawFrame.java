package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

import java.nio.ByteBuffer;

/**
 * A frame with the binary opcode whose payload is kept as given
 */
public class RawFrame extends DataFrame {
    /**
     * Null until setPayloadData is called, and getPayloadData returns that null.
     */
    private ByteBuffer payload;
    /**
     * Constructor for a raw frame
     */
    public RawFrame() {
        super( Opcode.BINARY );
    }

    @Override
    public ByteBuffer getPayloadData() {
        return payload;
    }

    @Override
    public void setPayloadData( ByteBuffer payload ) {
        // Stores the reference as given, without copying or checking it.
        this.payload = payload;
    }
}
