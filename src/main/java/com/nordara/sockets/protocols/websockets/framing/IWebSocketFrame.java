/*
 * The view of a WebSocket frame that readers and writers use: its opcode, whether it ends its
 * message and whether masking was asked for, on top of IFramedata.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * A WebSocket frame (RFC 6455).
 */
public interface IWebSocketFrame extends IFramedata {

    Opcode getOpcode();

    /**
     * Whether this frame ends its message.
     */
    boolean isFin();

    /**
     * Reports the sender's masking request as stored on the frame.
     */
    boolean getTransfereMasked();
}
