/*
 * Frame type for text, binary and continuation data; the opcode passed in alone decides which it
 * is.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * A frame carrying message data: text, binary or a continuation.
 */
public class DataFrame extends FramedataImpl1 {

    public DataFrame(Opcode opcode) {
        super(opcode);
    }
}
