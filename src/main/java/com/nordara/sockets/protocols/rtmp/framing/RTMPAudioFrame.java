/*
 * Wraps an audio body and returns it unchanged as the encoded payload. A frame built from a header
 * takes the absolute timestamp when the header is FMT0, otherwise the delta, and uses chunk stream
 * 10. The direct constructors take the chunk stream, timestamp and delta as given, and the
 * five-argument one also sets a duration and message stream 1.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.enums.RTMPChunkType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

public class RTMPAudioFrame extends AbstractRTMPFrame {

    private static boolean IS_DEBUG = false;

    /**
     * Shadows the base data field. getPayloadData is overridden to return this field, while the
     * inherited setPayloadData writes only the base one.
     */
    private ByteBuffer data;
    private int duration = 0;

    public RTMPAudioFrame(RTMPHeader header, ByteBuffer data){
        super(header);
        this.data = data;
        this.frameType = RTMPFrameType.AUDIO;
        this.outBoundCSID = 10;

        if(header.getChunkType() == RTMPChunkType.FMT_0){
            this.timestamp = header.getTimestamp();
        } else {
            this.timestampDelta = header.getTimestampDelta();
        }

    }


    public RTMPAudioFrame(ByteBuffer data, int chunkStreamID, int timestamp, int timestampDelta){
        super(null);
        this.data = data;
        this.frameType = RTMPFrameType.AUDIO;
        this.outBoundCSID = chunkStreamID;
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
    }

    public RTMPAudioFrame(ByteBuffer data, int chunkStreamID, int timestamp, int timestampDelta, int duration){
        super(null);
        this.data = data;
        this.frameType = RTMPFrameType.AUDIO;
        this.outBoundCSID = chunkStreamID;
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
        this.duration = duration;

        this.streamID = 1;
    }

    /**
     * True only when the body has at least two bytes and the byte at index 1 is 0. Empty or
     * one-byte bodies give false. The read uses an absolute index, so the buffer position does not
     * matter.
     */
    public boolean isAACAudioSpecificConfig(){
        boolean flag = false;

        if(data.capacity() > 1){
            if(data.get(1) == 0){
                flag = true;
            }
        }

        return flag;
    }

    public ByteBuffer getPayloadData(){
        return data;
    }

    public ByteBuffer encodePayload() {
        return data;
    }

    public int getDuration(){
        return duration;
    }
}
