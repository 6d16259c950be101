/*
 * Runs an RTMP round trip by hand. A server-role draft encodes a 1024-byte audio frame, and the
 * encoded bytes are split at byte 400 into two buffers. A client-role draft then decodes the two
 * buffers one after the other, as if they came in two network reads. readRTMPFrames prints each
 * decoded frame by type and dumps audio payloads in hex, so the marker bytes at both ends of the
 * audio can be checked by eye.
 */
package com.nordara;

import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAbortFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAcknowledgementFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPBandwidthFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.utilities.bytes.ByteBufferUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MainTest {

    public static void main(String[] args) {

        // The server-role draft encodes and the client-role draft below decodes, acting as the two
        // ends of one connection.
        Draft_RTMP serverDraft = new Draft_RTMP();
        serverDraft.setRole(Role.SERVER);

        
        Draft_RTMP clientDraft = new Draft_RTMP();
        clientDraft.setRole(Role.CLIENT);
        

        
        List<Object> commands = new ArrayList<>();
        commands.add(1);
        commands.add("Yes");
        
        // The indexed puts leave position 0 and limit 1024, so all 1024 bytes stay readable for
        // the frame. The markers 3,2,1 at the start and 1,2,3 at the end let the hex dump show
        // whether the payload was cut short or shifted.
        ByteBuffer audioBuffer = ByteBuffer.allocate(1024);
        audioBuffer.put(0, (byte) 3);
        audioBuffer.put(1, (byte) 2);
        audioBuffer.put(2, (byte) 1);
        audioBuffer.put(1023, (byte) 3);
        audioBuffer.put(1022, (byte) 2);
        audioBuffer.put(1021, (byte) 1);
 
        
        RTMPAudioFrame frame = new RTMPAudioFrame(audioBuffer, 10, 0, 0);
        
        ByteBuffer encodedBuffer = serverDraft.encodePackage(frame);
        
        // The position is printed because the split below copies from the buffer's current
        // position, so a nonzero value here would change what lands in each part.
        System.out.println("buffer.position(): "+encodedBuffer.position());
        System.out.println("buffer.capacity(): "+encodedBuffer.capacity());
        
        ByteBuffer subBuffer1 = ByteBuffer.allocate(400);     
        // Sized so the two parts together hold exactly capacity bytes, e.g. a 1040-byte encoding
        // gives 400 and 640. An encoding shorter than 400 bytes makes allocate throw
        // IllegalArgumentException for the negative capacity.
        ByteBuffer subBuffer2 = ByteBuffer.allocate(encodedBuffer.capacity()-400);   
        
        System.out.println("subBuffer1.capacity(): "+subBuffer1.capacity());
        System.out.println("subBuffer2.capacity(): "+subBuffer2.capacity());
        
        // The limit stops put after the first 400 bytes and leaves encodedBuffer at position 400, so
        // the second put carries on from there.
        encodedBuffer.limit(400);
        subBuffer1.put(encodedBuffer);  
        System.out.println("subBuffer1.remaining(): "+subBuffer1.remaining());
        
        // Reset the encoded buffer
        encodedBuffer.limit(encodedBuffer.capacity());
        System.out.println("buffer.position(): "+encodedBuffer.position());
        // Copies from position 400 up to the restored limit; put throws BufferOverflowException if
        // more bytes remain than subBuffer2 can take.
        subBuffer2.put(encodedBuffer);  
        System.out.println("subBuffer2.remaining(): "+subBuffer2.remaining());
        
        
        // Start check
        
        subBuffer1.position(0);
        subBuffer2.position(0);
        encodedBuffer.position(0);
        System.out.println("\nXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n");
        
        
        try {
            // The first part carries only the leading 400 bytes, so a longer message is not whole
            // in this buffer; the same clientDraft receives the rest in the second call.
            List<IFramedata> frames = clientDraft.translateFrame(subBuffer1);
            
            System.out.println("=========================================");
            for (int i = 0; i < frames.size(); i++) {
                // Null entries are printed as a placeholder rather than dereferenced, since
                // getDataProtocol on null would throw NullPointerException.
                if (frames.get(i) != null) {
                    if(frames.get(i).getDataProtocol().equals(DataProtocol.RTMP)) {
                        IRTMPFrame rtmpFrame = (IRTMPFrame) frames.get(i);
                        readRTMPFrames(rtmpFrame);
                    } else {
                        System.out.println("Inny: "+frames.get(i).getDataProtocol());
                    }
                    
                } else {
                    System.out.println("Pusty");
                }
            }
            System.out.println("=========================================");
        } catch (InvalidDataException ex) {
            // Wrapping in RuntimeException lets main skip a throws clause; a failure here stops
            // the run before the second part is decoded.
            throw new RuntimeException(ex);
        }
        
        
        
        // Second continue
        
        System.out.println("\nXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n");
        
        
        // Start check
        System.out.println("\nXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n");
        
        
        try {
            // Same draft instance, called after the first part, so the two calls see the encoded
            // bytes in their original order.
            List<IFramedata> frames = clientDraft.translateFrame(subBuffer2);
            
            System.out.println("=========================================");
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i) != null) {
                    if(frames.get(i).getDataProtocol().equals(DataProtocol.RTMP)) {
                        IRTMPFrame rtmpFrame = (IRTMPFrame) frames.get(i);
                        readRTMPFrames(rtmpFrame);
                    } else {
                        System.out.println("Inny: "+frames.get(i).getDataProtocol());
                    }
                    
                } else {
                    System.out.println("Pusty");
                }
            }
            System.out.println("=========================================");
        } catch (InvalidDataException ex) {
            throw new RuntimeException(ex);
        }
        
        
 
        System.out.println("End: "+encodedBuffer.position()+" / "+encodedBuffer.remaining());

    }


    /**
     * Downcasts the frame to the class matching its reported type and prints that class's fields.
     * Types with no case here print nothing, and an object that is not the matching class throws
     * ClassCastException.
     */
    public static void readRTMPFrames(IRTMPFrame rtmpFrame) {

        switch(rtmpFrame.getRTMPFrameType()) {
            
            case ABORT:
                RTMPAbortFrame abortFrame = (RTMPAbortFrame) rtmpFrame;
                System.out.println("Abort:: CSID: "+abortFrame.getChunkStreamID()+" | outBound: "+abortFrame.getOutBoundCSID());
                break;
            case ACKNOWLEDGEMENT:
                RTMPAcknowledgementFrame acknowledgementFrame= (RTMPAcknowledgementFrame) rtmpFrame;
                System.out.println("Acknowledgement :: ackSize: "+acknowledgementFrame.getAckSize()+" | outBound: "+acknowledgementFrame.getOutBoundCSID());
                break;
            case SET_PEER_BANDWIDTH:
                RTMPBandwidthFrame bandwidthFrame= (RTMPBandwidthFrame) rtmpFrame;
                System.out.println("RTMPBandwidthFrame :: ackSize: "+bandwidthFrame.getAckSize()+" | type: "+ bandwidthFrame.getType() +" | outBound: "+bandwidthFrame.getOutBoundCSID());
                break;
            case COMMAND_AMF0:
                RTMPCommandAMF0Frame commandFrame= (RTMPCommandAMF0Frame) rtmpFrame;
                System.out.println("RTMPCommandAMF0Frame :: ackSize: "+commandFrame.getCommand().toString()+" | outBound: "+commandFrame.getOutBoundCSID());
                break;
            case SET_CHUNK_SIZE:
                RTMPSetChunkFrame setChunkFrame= (RTMPSetChunkFrame) rtmpFrame;
                System.out.println("RTMPSetChunkFrame :: chunkSize: "+setChunkFrame.getChunkSize()+" | outBound: "+setChunkFrame.getOutBoundCSID());
                break;
            case USER_CONTROL_MESSAGE:
                RTMPUserControlFrame userControlFrame= (RTMPUserControlFrame) rtmpFrame;
                System.out.println("RTMPUserControlFrame :: type: "+userControlFrame.getUserMessageType()+" | outBound: "+userControlFrame.getOutBoundCSID());
                break;
            case WINDOW_ACKNOWLEDGEMENT_SIZE:
                RTMPWindowAckFrame windowAckFrame= (RTMPWindowAckFrame) rtmpFrame;
                System.out.println("RTMPWindowAckFrame :: size: "+windowAckFrame.getAckSize()+" | outBound: "+windowAckFrame.getOutBoundCSID());
                break;
            case AUDIO:
                RTMPAudioFrame audioFrame= (RTMPAudioFrame) rtmpFrame;
                // capacity() reports the whole allocation, not the readable bytes between position
                // and limit.
                System.out.println("RTMPAudioFrame :: size: "+audioFrame.getPayloadData().capacity()+" | outBound: "+audioFrame.getOutBoundCSID());
                // Moves the payload back to its first byte so the hex dump starts there.
                ByteBuffer audioData = audioFrame.getPayloadData().position(0);
                ByteBufferUtilities.printByteBufferAsHEX(audioData);
                break;
        }

    }

   
}
