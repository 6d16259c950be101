/*
 * Builds one typed RTMP frame from a message header and its complete body. decode tries the
 * type-specific reading in decodeBody. When that returns null, or throws on a short or malformed
 * body, decode substitutes an anonymous frame marked UNKNOWN. Either way the frame gets the whole
 * body as its payload afterwards, so callers can always fall back to the raw bytes. Control
 * messages are read with absolute gets and AMF bodies from duplicates, so the body's own position
 * never moves.
 */
package com.nordara.sockets.protocols.rtmp;

import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.AbstractRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAbortFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAcknowledgementFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPBandwidthFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF3Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;

import java.nio.ByteBuffer;

/**
 * Turns a whole message body into its frame, the mirror of RTMPMessageEncoder. Every frame keeps
 * the body as its payload; a type this side does not read, or a body too short for its type,
 * gives an UNKNOWN frame.
 */
public class RTMPMessageDecoder {

    /**
     * payload is exactly the message body, at position 0.
     */
    public static IRTMPFrame decode(RTMPHeader header, ByteBuffer payload) {
        IRTMPFrame frame;
        // IndexOutOfBoundsException comes from an absolute get past the limit, e.g. getInt(0) on a
        // 3-byte SET_CHUNK_SIZE body. IllegalArgumentException covers position(1) on an empty AMF3
        // body and any such exception thrown while building a frame.
        try {
            frame = decodeBody(header, payload);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            frame = null;
        }
        if (frame == null) {
            // The instance initializer runs after the AbstractRTMPFrame constructor, so UNKNOWN
            // replaces whatever type that constructor set.
            frame = new AbstractRTMPFrame(header) {
                {
                    frameType = RTMPFrameType.UNKNOWN;
                }
            };
        }
        // Set last so every frame, known or not, carries the body; the reads above use absolute
        // indexes or duplicates, so its position is still 0 here.
        frame.setPayloadData(payload);
        return frame;
    }

    private static IRTMPFrame decodeBody(RTMPHeader header, ByteBuffer payload) {
        // The check matters because a switch on a null enum throws NullPointerException, which
        // decode does not catch.
        if (header.getMessageType() == null) {
            return null;
        }
        switch (header.getMessageType()) {
            case SET_CHUNK_SIZE:
                // The mask clears the top bit, so a body starting with 0x80 still gives a
                // non-negative size: 0x80001000 becomes 0x1000, i.e. 4096.
                return new RTMPSetChunkFrame(header, payload.getInt(0) & 0x7FFFFFFF);
            case ABORT:
                return new RTMPAbortFrame(header, payload.getInt(0));
            case ACKNOWLEDGEMENT:
                return new RTMPAcknowledgementFrame(header, payload.getInt(0));
            case USER_CONTROL_MESSAGE:
                // The event type is in bytes 0–1 and the event data in bytes 2–5, so bodies
                // shorter than 6 bytes become UNKNOWN.
                return new RTMPUserControlFrame(header, RTMPUserControlType.valueOf(payload.getShort(0)), payload.getInt(2));
            case WINDOW_ACKNOWLEDGEMENT_SIZE:
                return new RTMPWindowAckFrame(header, payload.getInt(0));
            case SET_PEER_BANDWIDTH:
                // The window size is in bytes 0–3 and the limit type in byte 4; a 4-byte body
                // throws here and ends up UNKNOWN.
                return new RTMPBandwidthFrame(header, payload.getInt(0), payload.get(4));
            case AUDIO:
                return new RTMPAudioFrame(header, payload);
            case VIDEO:
                return new RTMPVideoFrame(header, payload);
            case COMMAND_AMF0:
                // duplicate() shares the bytes but has its own position, so AMF0.decode advancing
                // it leaves payload at 0 for setPayloadData.
                return new RTMPCommandAMF0Frame(header, AMF0.decode(payload.duplicate()));
            case COMMAND_AMF3:
                // an AMF3 command starts with one format byte, then the values in AMF0
                return new RTMPCommandAMF3Frame(header, AMF0.decode(payload.duplicate().position(1)));
            case DATA_AMF0:
                return new RTMPDataAMF0Frame(header, AMF0.decode(payload.duplicate()));
            case DATA_AMF3:
                // Skips the same leading format byte as the COMMAND_AMF3 case.
                return new RTMPDataAMF0Frame(header, AMF0.decode(payload.duplicate().position(1)));
            // Shared object, aggregate and UNKNOWN types land here and become UNKNOWN frames in
            // decode.
            default:
                return null;
        }
    }
}
