/*
 * Common base for ping, pong and close frames; it only passes the opcode on and adds no state.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * A frame about the connection itself: ping, pong or close.
 */
public abstract class ControlFrame extends FramedataImpl1 {

    public ControlFrame(Opcode opcode) {
        super(opcode);
    }
}
