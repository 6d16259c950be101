package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;
import java.util.List;

public class RTMPDataAMF0Frame extends AbstractRTMPFrame {

    private List<Object> object;
    private ByteBuffer data;

    public RTMPDataAMF0Frame(RTMPHeader header, List<Object> object){
        super(header);
        this.object = object;
        this.frameType = RTMPFrameType.DATA_AMF0;
    }

    /**
     * Outbound data messages take a chunk stream ID chosen by the caller.
     */
    public RTMPDataAMF0Frame(List<Object> object, int chunkStreamID){
        super(null);
        this.object = object;
        this.frameType = RTMPFrameType.DATA_AMF0;
        this.outBoundCSID = chunkStreamID;
    }

    public RTMPDataAMF0Frame(RTMPHeader header, ByteBuffer data){
        super(header);
        this.data = data;
        this.frameType = RTMPFrameType.DATA_AMF0;
    }

    /**
     * A frame built from raw data sends that data as it is. Otherwise the object list is encoded
     * into a 1000-byte scratch buffer, then trimmed to the written length because the encoder
     * reads capacity.
     */
    public ByteBuffer encodePayload() {

        if (data != null) {
            return data;
        }

        ByteBuffer buffer = ByteBuffer.allocate(1000);
        AMF0.encode(buffer, object);
        buffer.limit(buffer.position());
        buffer.position(0);
        ByteBuffer subBuffer = ByteBuffer.allocate(buffer.limit());
        subBuffer.put(buffer);
        subBuffer.position(0);
        return subBuffer;
    }

    public List<Object> getObject(){
        return object;
    }

}
