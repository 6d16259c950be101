/*
 * Encodes a command list like the AMF0 command frame but under the COMMAND_AMF3 type. No
 * constructor sets a chunk stream, so it always uses the base default.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;
import java.util.List;

public class RTMPCommandAMF3Frame extends AbstractRTMPFrame {

    private List<Object> command;

    public RTMPCommandAMF3Frame(RTMPHeader header, List<Object> command){
        super(header);
        this.command = command;
        this.frameType = RTMPFrameType.COMMAND_AMF3;
    }

    public RTMPCommandAMF3Frame(List<Object> command){
        super(null);
        this.command = command;
        this.frameType = RTMPFrameType.COMMAND_AMF3;
    }

    public ByteBuffer encodePayload() {

        ByteBuffer buffer = ByteBuffer.allocate(1000);
        // An AMF3 command starts with one format byte, then the values in AMF0.
        buffer.put((byte) 0);
        AMF0.encode(buffer, command);
        // The trimmed length includes the format byte. For example, values that encode to 20 bytes
        // yield a 21-byte payload.
        buffer.limit(buffer.position());
        buffer.position(0);
        ByteBuffer subBuffer = ByteBuffer.allocate(buffer.limit());
        subBuffer.put(buffer);
        subBuffer.position(0);
        return subBuffer;
    }

    public List<Object> getCommand(){ return command;}

}
