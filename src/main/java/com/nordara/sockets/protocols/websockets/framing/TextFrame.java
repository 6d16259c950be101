/*
 * A text frame that ends its message by default; its UTF-8 payload is set afterwards through
 * setPayloadData.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * The text frame represented by opcode 0x1; its payload is UTF-8.
 */
public class TextFrame extends DataFrame {

    public TextFrame() {
        super(Opcode.TEXT);
    }
}
