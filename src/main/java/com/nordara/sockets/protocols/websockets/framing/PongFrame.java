/*
 * Creates pong frames, either empty or as the reply to a ping.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * The pong frame represented by opcode 0xA.
 */
public class PongFrame extends ControlFrame {

    public PongFrame() {
        super(Opcode.PONG);
    }

    /**
     * The answer to a ping, echoing its payload.
     */
    public PongFrame(PingFrame pingFrame) {
        super(Opcode.PONG);
        // Takes whatever buffer the ping returns as its own payload.
        setPayloadData(pingFrame.getPayloadData());
    }
}
