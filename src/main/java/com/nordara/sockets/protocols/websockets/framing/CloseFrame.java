/*
 * Builds and reads WebSocket close frames. The two-argument constructor writes the code and reason
 * into the payload through setPayloadData. That same override parses them back out of any payload
 * set later, so getCloseCode and getMessage follow the payload last set. A frame with no body
 * reports NOCODE and an empty reason.
 */
package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The close frame represented by opcode 0x8: a 2-byte close code, then a UTF-8 reason.
 */
public class CloseFrame extends ControlFrame {

    public static final int NORMAL = 1000;
    public static final int GOING_AWAY = 1001;
    /**
     * Stands for a close frame without a code; never sent as a code itself.
     */
    public static final int NOCODE = 1005;
    public static final int ABNORMAL_CLOSE = 1006;

    private int closeCode = NOCODE;
    private String reason = "";

    public CloseFrame() {
        super(Opcode.CLOSING);
    }

    public CloseFrame(int closeCode, String reason) {
        this();
        // With NOCODE the payload stays empty, giving a close frame with no body.
        if (closeCode != NOCODE) {
            byte[] text = (reason == null ? "" : reason).getBytes(StandardCharsets.UTF_8);
            // Allocates 2 + text.length bytes: the code as a short, then the reason. flip sets the
            // position back to 0 for the parse in setPayloadData.
            setPayloadData(ByteBuffer.allocate(2 + text.length).putShort((short) closeCode).put(text).flip());
        }
    }

    /**
     * Reads the code and reason from a received payload.
     */
    @Override
    public void setPayloadData(ByteBuffer payload) {
        super.setPayloadData(payload);
        // A payload of 0 or 1 bytes leaves the previous code and reason unchanged, since one byte
        // cannot hold a code.
        if (payload.remaining() >= 2) {
            // The absolute read leaves the payload's position alone, so the stored buffer stays
            // whole. & 0xFFFF turns 0xFFFF into 65535, not -1.
            closeCode = payload.getShort(payload.position()) & 0xFFFF;
            // Reads the reason straight from the backing array at arrayOffset plus position, so
            // the payload must be array-backed.
            reason = new String(payload.array(), payload.arrayOffset() + payload.position() + 2, payload.remaining() - 2, StandardCharsets.UTF_8);
        }
    }

    public int getCloseCode() {
        return closeCode;
    }

    public String getMessage() {
        return reason;
    }
}
