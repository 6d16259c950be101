/*
 * Holds a command as a list of values and encodes it with AMF0 each time encodePayload is called,
 * with no cached result. Only the two-argument constructor picks a chunk stream, and the others
 * keep the base default of 2.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;
import java.util.List;

public class RTMPCommandAMF0Frame extends AbstractRTMPFrame {

    private List<Object> command;

    public RTMPCommandAMF0Frame(RTMPHeader header, List<Object> command){
        super(header);
        this.command = command;
        this.frameType = RTMPFrameType.COMMAND_AMF0;
    }

    public RTMPCommandAMF0Frame(List<Object> command){
        super(null);
        this.command = command;
        this.frameType = RTMPFrameType.COMMAND_AMF0;
    }

    public RTMPCommandAMF0Frame(List<Object> command, int chunkStreamID){
        super(null);
        this.command = command;
        this.outBoundCSID = chunkStreamID;
        this.frameType = RTMPFrameType.COMMAND_AMF0;
    }

    public ByteBuffer encodePayload() {

        // The encoding goes into a 1000-byte scratch buffer and is then copied into a buffer of
        // exactly the written length. For example, 37 written bytes yield a 37-byte payload.
        ByteBuffer buffer = ByteBuffer.allocate(1000);
        AMF0.encode(buffer, command);
        buffer.limit(buffer.position());
        buffer.position(0);
        ByteBuffer subBuffer = ByteBuffer.allocate(buffer.limit());
        subBuffer.put(buffer);
        subBuffer.position(0);
        return subBuffer;
    }

    public List<Object> getCommand(){ return command;}

}
