package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * The ping frame represented by opcode 0x9
 */
public class PingFrame extends ControlFrame {
    /**
     * A peer receiving a ping answers with a pong echoing its payload.
     */
    public PingFrame() {
        super( Opcode.PING );
    }
}
