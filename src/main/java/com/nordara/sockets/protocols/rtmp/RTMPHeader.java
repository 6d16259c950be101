/*
 * Decodes one RTMP chunk header from a buffer into a reusable RTMPHeader. readHeader reads with
 * absolute gets and calls require before each part. It moves the position only once every field is
 * in, so an IncompleteException leaves the buffer untouched for a retry with more bytes. The basic
 * header gives the format and chunk stream id, and the format then fixes how many message header
 * bytes follow and which fields they hold. Fields a format does not carry are not written, so they
 * keep whatever the passed header already held.
 */
package com.nordara.sockets.protocols.rtmp;

import com.nordara.sockets.exceptions.IncompleteException;
import com.nordara.sockets.protocols.rtmp.enums.RTMPChunkType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * A chunk header as read from the wire, the mirror of what RTMPMessageEncoder writes. FMT0 carries
 * an absolute timestamp, FMT1 and FMT2 a delta; the fields a format leaves out are filled from the
 * previous header of the same chunk stream by the draft.
 */
public class RTMPHeader {

    /**
     * Direct values run from 2 to 63, while the two- and three-byte forms give 64 to 65599.
     */
    private int chunkStreamID;
    private RTMPChunkType chunkType;
    /**
     * Absolute timestamp, set only by FMT0; null until one is read, which getIfTimestampSet
     * reports.
     */
    private Integer timestamp;
    /**
     * Delta from FMT1 or FMT2; null until one is read.
     */
    private Integer timestampDelta;
    private int messageLength;
    private RTMPFrameType messageType;
    private int messageStreamID;
    /**
     * Bytes the whole chunk header took, extended timestamp included; readHeader moves the
     * position by exactly this amount.
     */
    private int headerLength;
    private boolean extendedTimestamp;

    /**
     * Reads one chunk header at the buffer's position and moves past it. When the buffer is too
     * short nothing is consumed and IncompleteException is thrown.
     */
    public static void readHeader(RTMPHeader header, ByteBuffer buffer) throws IncompleteException {
        int start = buffer.position();
        require(buffer, 1);
        // The top two bits of the first byte give the format and the low six the chunk stream id;
        // ids 0 and 1 are escapes for longer forms.
        int first = buffer.get(start) & 0xFF;
        header.chunkType = RTMPChunkType.valueOf((byte) (first >> 6));
        int basicLength = 1;
        header.chunkStreamID = first & 0x3F;
        // Two-byte form: id = second byte + 64, e.g. 0x00 0x0A gives 74.
        if (header.chunkStreamID == 0) {
            basicLength = 2;
            require(buffer, basicLength);
            header.chunkStreamID = (buffer.get(start + 1) & 0xFF) + 64;
        } else if (header.chunkStreamID == 1) {
            basicLength = 3;
            require(buffer, basicLength);
            header.chunkStreamID = (buffer.get(start + 1) & 0xFF) + ((buffer.get(start + 2) & 0xFF) << 8) + 64;
        }

        int messageHeaderLength;
        // FMT0 carries timestamp, length, type and stream id; FMT1 drops the stream id; FMT2 keeps
        // only the timestamp field; FMT3 has no message header.
        switch (header.chunkType) {
            case FMT_0: messageHeaderLength = 11; break;
            case FMT_1: messageHeaderLength = 7; break;
            case FMT_2: messageHeaderLength = 3; break;
            default: messageHeaderLength = 0; break;
        }
        // Counted from start because the position has not moved; the exception carries how many
        // bytes are missing.
        require(buffer, basicLength + messageHeaderLength);

        int position = start + basicLength;
        int extendedLength = 0;
        if (messageHeaderLength > 0) {
            int time = readInt24(buffer, position);
            // A 24-bit value of 0xFFFFFF means the real time is in a 4-byte field right after the
            // message header. Example: FMT0 on chunk stream 3 takes 1 + 11 = 12 bytes, or 16 with
            // that field.
            if (time == 0xFF_FF_FF) {
                extendedLength = 4;
                require(buffer, basicLength + messageHeaderLength + extendedLength);
                time = buffer.getInt(position + messageHeaderLength);
            }
            // FMT0 fills timestamp, while FMT1 and FMT2 fill timestampDelta; the other of the two
            // is left as it was.
            if (header.chunkType == RTMPChunkType.FMT_0) {
                header.timestamp = time;
            } else {
                header.timestampDelta = time;
            }
        }
        if (messageHeaderLength >= 7) {
            // The length is 24-bit big-endian at offset 3, and the type is the byte at offset 6.
            header.messageLength = readInt24(buffer, position + 3);
            header.messageType = RTMPFrameType.valueOf(buffer.get(position + 6));
        }
        if (messageHeaderLength == 11) {
            // The stream id is the only little-endian field: bytes 7 to 10, lowest first.
            header.messageStreamID = (buffer.get(position + 7) & 0xFF) | ((buffer.get(position + 8) & 0xFF) << 8)
                    | ((buffer.get(position + 9) & 0xFF) << 16) | ((buffer.get(position + 10) & 0xFF) << 24);
        }

        // The position moves only here, after every require has passed.
        header.headerLength = basicLength + messageHeaderLength + extendedLength;
        header.extendedTimestamp = extendedLength > 0;
        buffer.position(start + header.headerLength);
    }

    /**
     * Measured from the current position, which readHeader leaves at the header start. The
     * exception's size is the shortfall: 12 needed with 5 left gives 7.
     */
    private static void require(ByteBuffer buffer, int length) throws IncompleteException {
        if (buffer.remaining() < length) {
            throw new IncompleteException(length - buffer.remaining());
        }
    }

    /**
     * Big-endian 24-bit read at an absolute index, which leaves the position alone.
     */
    private static int readInt24(ByteBuffer buffer, int index) {
        return ((buffer.get(index) & 0xFF) << 16) | ((buffer.get(index + 1) & 0xFF) << 8) | (buffer.get(index + 2) & 0xFF);
    }

    public int getChunkSteamID() {
        return chunkStreamID;
    }

    public RTMPChunkType getChunkType() {
        return chunkType;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getTimestampDelta() {
        return timestampDelta;
    }

    public void setTimestampDelta(Integer timestampDelta) {
        this.timestampDelta = timestampDelta;
    }

    public boolean getIfTimestampSet() {
        return timestamp != null;
    }

    public boolean getIfTimestampDeltaSet() {
        return timestampDelta != null;
    }

    public int getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(int messageLength) {
        this.messageLength = messageLength;
    }

    public RTMPFrameType getMessageType() {
        return messageType;
    }

    public void setMessageType(RTMPFrameType messageType) {
        this.messageType = messageType;
    }

    public int getMessageStreamID() {
        return messageStreamID;
    }

    public void setMessageStreamID(int messageStreamID) {
        this.messageStreamID = messageStreamID;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    /**
     * Whether the timestamp came in the 4-byte extended field; the FMT3 chunks that continue this
     * header then repeat that field.
     */
    public boolean hasExtendedTimestamp() {
        return extendedTimestamp;
    }
}
