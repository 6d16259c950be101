/*
 * Holds what RTMP frames share: a parsed header (null for frames built with no header), the
 * message type, an absolute timestamp or a delta, the outbound chunk stream ID, the message stream
 * ID, a flag that forces a full header, and the payload. Subclasses set frameType in their
 * constructors and override encodePayload, since the base returns null.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class AbstractRTMPFrame implements IRTMPFrame, IFramedata {

    private RTMPHeader header;

    protected RTMPFrameType frameType;

    /**
     * Boxed so that null means "not set". The encoder then falls back to relative time for the
     * timestamp and to 0 for the delta.
     */
    protected Integer timestamp;
    protected Integer timestampDelta;

    /**
     * Chunk stream 2 unless a subclass or setOutBoundCSID changes it.
     */
    protected int outBoundCSID = 2;

    protected int streamID = 0;

    /**
     * The encoder reads this only for audio and video, where it overrides the FMT1 choice.
     */
    protected boolean isForcedFMT0 = false;

    protected ByteBuffer data;

    public AbstractRTMPFrame(RTMPHeader header){
        this.header = header;
    }

    public RTMPHeader getHeader() {
        return header;
    }

    public RTMPFrameType getRTMPFrameType() {
        return frameType;
    }

    public Integer getTimestamp(){
        return timestamp;
    }

    public Integer getTimestampDelta(){
        return timestampDelta;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestampDelta(Integer timestampDelta) {
        this.timestampDelta = timestampDelta;
    }

    /**
     * Both header queries delegate to the parsed header, so they apply only to frames built with
     * one.
     */
    public boolean getIfTimestampSet(){
        return header.getIfTimestampSet();
    }

    public boolean getIfHasTimestampDelta(){
        return header.getIfTimestampDeltaSet();
    }

    @Override
    public DataProtocol getDataProtocol() {
        return DataProtocol.RTMP;
    }

    @Override
    public ByteBuffer getPayloadData() {
        return data;
    }

    @Override
    public void setPayloadData(ByteBuffer payload) {
        this.data = payload;
    }

    public int getStreamID(){
        return this.streamID;
    }

    public void setStreamID(int streamID){
        this.streamID = streamID;
    }

    @Override
    public ByteBuffer encodePayload() {
        return null;
    }

    @Override
    public int getOutBoundCSID() {
        return outBoundCSID;
    }

    @Override
    public void setOutBoundCSID(int outBoundCSID) {
        this.outBoundCSID = outBoundCSID;
    }

    @Override
    public boolean isForceFMT0() {
        return this.isForcedFMT0;
    }

    @Override
    public void setForcedFMT0(boolean force) {
        this.isForcedFMT0 = force;
    }

}
