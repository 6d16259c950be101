/*
 * Turns an outgoing RTMP frame into the bytes of one or more chunks and picks the chunk header
 * form from the frame type and this encoder's own state. encode dispatches each frame. Video and
 * audio get the full FMT0 header the first time each kind is sent, or when the frame forces it,
 * and the shorter FMT1 header after that. Every other type always gets FMT0. Both encoding paths
 * read the role and chunk size from the draft at call time. The result is a new buffer at position
 * 0 whose capacity equals the encoded length.
 */
package com.nordara.sockets.protocols.rtmp;

import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.protocols.rtmp.enums.RTMPChunkType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.utilities.bytes.ByteBufferUtilities;

import java.nio.ByteBuffer;

public class RTMPMessageEncoder {
    private static final boolean IS_DEBUG = false;

    /**
     * Cleared by the first full-header message of each kind. Until then media must use FMT0,
     * because the FMT1 path writes only a timestamp delta and no stream ID.
     */
    private boolean firstVideo = true;
    private boolean firstAudio = true;
    /**
     * Shared connection state: the role, both chunk sizes, and the base timestamps that
     * getRelativeTime subtracts.
     */
    private Draft_RTMP draft;

    public RTMPMessageEncoder(Draft_RTMP draft) {
        this.draft = draft;
    }

    public ByteBuffer encode(IRTMPFrame frame){
        ByteBuffer buffer = null;

        switch (frame.getRTMPFrameType()){
            // Encode frames that has to be sent with FMT0
            case SET_CHUNK_SIZE:
                RTMPSetChunkFrame chunkFrame = (RTMPSetChunkFrame) frame;
                // The role decides whose chunk size changes. A server updates the server size, and
                // anything else updates the client size.
                if(draft.getRole().equals(Role.SERVER)){
                    draft.setServerChunkSize(chunkFrame.getChunkSize());
                } else {
                    draft.setClientChunkSize(chunkFrame.getChunkSize());
                }
            // SET_CHUNK_SIZE has no break and continues here. Its new size is stored on the draft
            // before the message itself is chunked.
            default:
                buffer = encodeWithFmt0And3(frame);
                break;
            case VIDEO:
                buffer = encodeVideo((RTMPVideoFrame) frame);
                break;
            case AUDIO:
                buffer = encodeAudio((RTMPAudioFrame) frame);
                break;
        }

        return buffer;
    }


    /**
     * Audio and video each keep their own flag. A first audio frame still gets FMT0 even after
     * many video frames have been sent.
     */
    private ByteBuffer encodeVideo(RTMPVideoFrame frame){
        if(!firstVideo && !frame.isForceFMT0()){
            return encodeWithFmt1(frame);
        }

        firstVideo = false;
        return encodeWithFmt0And3(frame);
    }

    private ByteBuffer encodeAudio(RTMPAudioFrame frame){
        if(!firstAudio && !frame.isForceFMT0()){
            return encodeWithFmt1(frame);
        }

        firstAudio = false;
        return encodeWithFmt0And3(frame);
    }

    /**
     * Writes an FMT0 header: basic header, 24-bit timestamp, 24-bit length, type byte, 4-byte
     * little-endian stream ID, and an optional 4-byte extended timestamp. The body follows, split
     * into chunks, and each chunk after the first gets an FMT3 header.
     */
    private ByteBuffer encodeWithFmt0And3(IRTMPFrame frame){
        int chunkStreamID = frame.getOutBoundCSID();
        int chunkSize = draft.getRole().equals(Role.CLIENT) ? draft.getClientChunkSize() : draft.getServerChunkSize();

        // Encode all the basic headers.
        byte[] basicHeader = encodeFmtAndCSID(0, chunkStreamID);

        // Have to know the message length.
        ByteBuffer payload = frame.encodePayload();
        // The body is always read from index 0, and its capacity is taken as the message length. A
        // frame must therefore return a buffer sized exactly to its body.
        payload.position(0);
        int messageLength = payload.capacity();

        // Leaves room for up to 3 basic, 11 message and 4 extended timestamp header bytes, and for
        // 3 basic and 4 extended timestamp bytes before each later chunk.
        ByteBuffer buffer1 = ByteBuffer.allocate(payload.capacity() + 18 + (payload.capacity() / chunkSize) * 7);

        // Write basicHeader.
        buffer1.put(basicHeader);

        // Write timestamp.
        long timestamp = frame.getTimestamp() != null ? frame.getTimestamp() : getRelativeTime();
        boolean needExtraTime = false;
        // Values of 0xFFFFFF and above write 0xFFFFFF as a marker and carry the real value in the
        // extended field. For example, 20,000,000 ms exceeds 16,777,215, so the marker is written
        // and the value follows the stream ID.
        if(timestamp >= 0xFF_FF_FF){
            needExtraTime = true;
            ByteBufferUtilities.writeUnsignedInt24(buffer1, 0xFF_FF_FF);
        } else {
            ByteBufferUtilities.writeUnsignedInt24(buffer1, (int) timestamp);
        }

        // Write messageLength.
        ByteBufferUtilities.writeUnsignedInt24(buffer1, messageLength);

        // Write frame type.
        buffer1.put(frame.getRTMPFrameType().getValue());

        // Write stream ID.
        if(frame.getRTMPFrameType().equals(RTMPFrameType.USER_CONTROL_MESSAGE)){
            // User control messages are sent on stream ID 0 whatever stream ID the frame holds.
            ByteBufferUtilities.writeUnsignedInt32LittleEndian(buffer1, 0);
        } else {
            ByteBufferUtilities.writeUnsignedInt32LittleEndian(buffer1, frame.getStreamID());
        }

        // Write extended timestamp.
        if(needExtraTime){
            // putInt writes the value big-endian and narrowed to 32 bits.
            buffer1.putInt((int)timestamp);
        }

        // The first chunk follows the message header directly. Each later chunk gets an FMT3 basic
        // header that carries only the chunk stream ID, and the extended timestamp again when the
        // message has one. For example, a 300-byte body with chunk size 128 gives 128, 128 and 44
        // bytes, with two FMT3 headers.
        boolean fmt0Part = true;
        while(payload.hasRemaining()){
            // A chunk is chunkSize bytes, or the whole body if it is smaller. The next check clips
            // the last chunk at the end of the body.
            int min = Math.min(chunkSize, payload.capacity());
            int newLimit =  payload.position() + min;
            if(newLimit > payload.capacity()){
                newLimit = payload.capacity();
            }

            if(fmt0Part){
                // Narrowing the limit makes put copy only this chunk. Restoring it lets
                // hasRemaining see the rest of the body.
                payload.limit(newLimit);
                buffer1.put(payload);
                payload.limit(payload.capacity());
                fmt0Part = false;
            } else {
                // Encode the fmt-3.
                byte[] fmt3BasicHeader = encodeFmtAndCSID(RTMPChunkType.FMT_3.getValue(), chunkStreamID);
                buffer1.put(fmt3BasicHeader);
                if(needExtraTime){
                    buffer1.putInt((int)timestamp);
                }

                payload.limit(newLimit);
                buffer1.put(payload);
                payload.limit(payload.capacity());
            }
        }

        // Copies only the written bytes into an exact-size buffer. For example, a 300-byte body
        // with chunk size 128 and a one-byte basic header gives 1 + 11 + 300 + 2 = 314 bytes.
        ByteBuffer finalBuffer = ByteBuffer.allocate(buffer1.position());
        buffer1.limit(buffer1.position());
        buffer1.position(0);
        finalBuffer.put(buffer1);
        finalBuffer.position(0);

        return finalBuffer;
    }

    /**
     * Writes an FMT1 header: basic header, 24-bit timestamp delta, 24-bit length and type byte,
     * with no stream ID and no extended timestamp. The body is then chunked the same way as in the
     * FMT0 path.
     */
    private ByteBuffer encodeWithFmt1(IRTMPFrame frame){
        int chunkStreamID = frame.getOutBoundCSID();
        int chunkSize = draft.getRole().equals(Role.CLIENT) ? draft.getClientChunkSize() : draft.getServerChunkSize();

        // Encode all the basic headers.
        byte[] basicHeader = encodeFmtAndCSID(1, chunkStreamID);

        // Have to know the message length.
        ByteBuffer payload = frame.encodePayload();
        payload.position(0);
        int messageLength = payload.capacity();

        // The 10 extra bytes hold the header of an empty body.
        ByteBuffer buffer1 = ByteBuffer.allocate(messageLength * 10 + 10);

        // Write basicHeader.
        buffer1.put(basicHeader);

        // Write timestamp delta.
        int timestampDelta = frame.getTimestampDelta() != null ? frame.getTimestampDelta() : 0;
        ByteBufferUtilities.writeUnsignedInt24(buffer1, timestampDelta);

        // Write messageLength.
        ByteBufferUtilities.writeUnsignedInt24(buffer1, messageLength);

        // Write frame type.
        buffer1.put(frame.getRTMPFrameType().getValue());

        boolean fmt1Part = true;
        while(payload.hasRemaining()){
            int min = Math.min(chunkSize, payload.capacity());
            int newLimit =  payload.position() + min;
            if(newLimit >= payload.capacity()){
                newLimit = payload.capacity();
            }

            if(fmt1Part){
                payload.limit(newLimit);
                buffer1.put(payload);
                payload.limit(payload.capacity());
                fmt1Part = false;
            } else {
                // Encode the fmt-3.
                byte[] fmt3BasicHeader = encodeFmtAndCSID(RTMPChunkType.FMT_3.getValue(), chunkStreamID);
                // Continuation chunks here carry only the basic header, because this path never
                // writes an extended timestamp.
                buffer1.put(fmt3BasicHeader);

                payload.limit(newLimit);
                buffer1.put(payload);
                payload.limit(payload.capacity());
            }
        }

        ByteBuffer finalBuffer = ByteBuffer.allocate(buffer1.position());
        buffer1.limit(buffer1.position());
        buffer1.position(0);
        finalBuffer.put(buffer1);
        finalBuffer.position(0);

        return finalBuffer;
    }

    /**
     * Returns the milliseconds since the draft's base timestamp for the local role. It is used
     * only when a frame carries no timestamp of its own.
     */
    private long getRelativeTime(){
        return System.currentTimeMillis() - (draft.getRole().equals(Role.CLIENT) ? draft.getClientTimestamp() : draft.getServerTimestamp());
    }

    /**
     * Puts fmt in the top two bits of the first byte. For example, fmt 3 with stream 10 gives (3
     * << 6) + 10 = 0xCA as a single byte.
     */
    private byte[] encodeFmtAndCSID(int fmt, int chunkStreamID){
        byte[] basicHeader;

        if(chunkStreamID <= 63){
            basicHeader = new byte[1];
            basicHeader[0] = (byte) ((fmt << 6) + chunkStreamID);
        } else if(chunkStreamID <= 320){
            basicHeader = new byte[2];
            basicHeader[0] = (byte) (fmt << 6);
            basicHeader[1] = (byte) (chunkStreamID - 64);
        } else {
            // In the three-byte form, 1 in the low bits marks the form, followed by the ID minus
            // 64 with the low byte first. For example, stream 400 gives 336 = 0x150, written as
            // 0x50 and then 0x01.
            basicHeader = new byte[3];
            basicHeader[0] = (byte)((fmt << 6) | 1);
            basicHeader[1]=(byte)(((chunkStreamID-64) & 0xFF));
            basicHeader[2]=(byte)(((chunkStreamID-64) >> 8));
        }

        return basicHeader;
    }

}
