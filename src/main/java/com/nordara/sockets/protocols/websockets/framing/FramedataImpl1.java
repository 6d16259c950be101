/*
 * Holds the state every WebSocket frame shares: a fixed opcode, the fin flag, a masking request
 * and the payload buffer. Subclasses pass the opcode once through the constructor. setPayloadData
 * is the single place the payload changes, which lets CloseFrame override it to parse the payload.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.Opcode;

import java.nio.ByteBuffer;

/**
 * Fields every WebSocket frame has. A new frame ends its message and has an empty payload.
 */
public abstract class FramedataImpl1 implements IWebSocketFrame {

    private final Opcode opcode;
    /**
     * True by default, so a frame is a whole message unless a sender clears fin to fragment it.
     */
    private boolean fin = true;
    private boolean transferemasked;
    /**
     * Starts empty rather than null, so readers of a new frame get a zero-length buffer.
     */
    private ByteBuffer payload = ByteBuffer.allocate(0);

    protected FramedataImpl1(Opcode opcode) {
        this.opcode = opcode;
    }

    @Override
    public Opcode getOpcode() {
        return opcode;
    }

    @Override
    public boolean isFin() {
        return fin;
    }

    public void setFin(boolean fin) {
        this.fin = fin;
    }

    @Override
    public boolean getTransfereMasked() {
        return transferemasked;
    }

    /**
     * Asked for by senders; Draft_6455 masks by its role alone, as RFC 6455 requires.
     */
    public void setTransferemasked(boolean transferemasked) {
        this.transferemasked = transferemasked;
    }

    @Override
    public DataProtocol getDataProtocol() {
        return DataProtocol.WEBSOCKETS;
    }

    @Override
    public ByteBuffer getPayloadData() {
        return payload;
    }

    @Override
    public void setPayloadData(ByteBuffer payload) {
        // Keeps the caller's buffer itself, not a copy, so later changes to that buffer show
        // through this frame.
        this.payload = payload;
    }
}
