/*
 * Wraps one FLV video tag and decodes one of two header forms. In the classic header the first
 * byte holds frame type and codec id; in the enhanced header it holds frame type and packet type
 * and is followed by a four-byte codec code. Data-carrying constructors store payload and timing,
 * rewind the payload and call the static read, which walks the header with relative gets and fills
 * the parsed fields, the composition time and a copied videoFrameData. read sets the processed and
 * valid flags only for AVC, HEVC, AV1 and VP9, while copy uses the no-argument constructor and
 * setters to duplicate parsed state without parsing again.
 */
package com.nordara.storm.streaming.containers.flv;

import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.EXPacketType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.storm.streaming.containers.types.VideoCodecType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVVideoPacket extends AbstractFLVPacket implements IVideoPacket, IMediaPacket{
    private VideoFrameType videoFrameType;
    private VideoCodecType videoCodecType;
    private AVCPacketType avcPacketType;
    private EXPacketType exPacketType;
    private ByteBuffer videoFrameData;
    private boolean isExtended;

    public FLVVideoPacket(RTMPVideoFrame videoFrame){
        this.packetType= PacketType.VIDEO_PACKET;
        this.payload=videoFrame.getPayloadData();
        this.payload.position(0);
        this.timestamp=videoFrame.getTimestamp();
        this.timestampDelta=videoFrame.getTimestampDelta();
        FLVVideoPacket.read(this);
    }

    /**
     * The delta is a primitive int here, so this path cannot leave it null.
     */
    public FLVVideoPacket(ByteBuffer payload,int timestamp,int timestampDelta){
        this.packetType= PacketType.VIDEO_PACKET;
        this.payload=payload;
        this.payload.position(0);
        this.timestamp=timestamp;
        this.timestampDelta=timestampDelta;
        FLVVideoPacket.read(this);
    }

    @Override
    public IMediaPacket copy(){
        FLVVideoPacket copyPacket=new FLVVideoPacket();
        // The source is rewound before and after the consuming put so it ends at position 0, and
        // flip makes the clone readable over all written bytes.
        ByteBuffer clone=ByteBuffer.allocate(payload.capacity());
        payload.rewind();
        clone.put(payload);
        payload.rewind();
        clone.flip();
        copyPacket.setPayLoad(clone);
        copyPacket.setVideoFrameData(ByteBufferUtilities.copy(videoFrameData));
        copyPacket.setExPacketType(exPacketType);
        copyPacket.setVideoFrameType(videoFrameType);
        copyPacket.setVideoCodecType(videoCodecType);
        copyPacket.setAVCPacketType(avcPacketType);
        copyPacket.setTimestamp(timestamp);
        copyPacket.setTimestampDelta(timestampDelta);
        copyPacket.setCompositionTime(compositionTime);
        copyPacket.setID(id);
        copyPacket.setOriginalID(originalID);
        copyPacket.setDuration(duration);
        // Parsed fields and flags are transferred directly, so the copy's validity matches the
        // source even though read is not run on it.
        copyPacket.isProcessed=this.isProcessed;
        copyPacket.isValid=this.isValid;
        return copyPacket;
    }

    public FLVVideoPacket(){
        this.packetType= PacketType.VIDEO_PACKET;
    }

    public void setVideoFrameType(VideoFrameType videoFrameType) {
        this.videoFrameType = videoFrameType;
    }

    public void setVideoCodecType(VideoCodecType videoCodecType) {
        this.videoCodecType = videoCodecType;
    }

    public void setAVCPacketType(AVCPacketType avcPacketType) {
        this.avcPacketType = avcPacketType;
    }

    public void setVideoFrameData(ByteBuffer videoFrameData) {
        this.videoFrameData = videoFrameData;
    }



    @Override
    public VideoFrameType getVideoFrameType(){
        return this.videoFrameType;
    }

    @Override
    public VideoCodecType getVideoCodecType(){
        return this.videoCodecType;
    }

    @Override
    public ByteBuffer getVideoFrameData(){
        return this.videoFrameData;
    }

    @Override
    public AVCPacketType getAVCPacketType(){
        return this.avcPacketType;
    }

    public EXPacketType getExPacketType(){
        return this.exPacketType;
    }
    public void setExPacketType(EXPacketType packetType){
        this.exPacketType=packetType;
    }
    /*
    Parses the video tag header: either the classic FLV header (frame type and codec id)
    or the enhanced header (packet type followed by a FourCC codec code), then the
    composition time and the frame data.
    */
    public static void read(FLVVideoPacket videoPacket){
        ByteBuffer payload=videoPacket.getPayload();
        // Checks capacity, not remaining bytes, so it relies on the constructors having set the
        // position to 0; an empty payload leaves every field unset and both flags false.
        if(payload.capacity()>0) {
            int firstByte=payload.get();
            // For example 0x90 is read as -112, whose sign-extended upper bits meet the mask,
            // while a classic 0x17 is read as 23 and gives 0.
            int extTestValue=firstByte&0b10110001_00000000;// nonzero only when the signed first byte has its high bit set
            if(extTestValue!=0){// is ex packet type.
                // The enhanced header needs four more bytes for the codec code; without them the
                // packet stays unparsed, with no codec type set.
                if(payload.remaining()<4){
                    return;
                }
                // The four-character code is compared as one 32-bit value; any other code becomes
                // UNKNOWN, which the codec switch below ignores.
                int exCodecID=ByteBufferUtilities.readUnsignedInt32(payload);//FOURCC i.e. 'av01'
                switch (exCodecID) {
                    case 1635135537 -> videoPacket.videoCodecType = VideoCodecType.AV1;//av01
                    case 1752589105 -> videoPacket.videoCodecType = VideoCodecType.HEVC_H265;//hvc1
                    case 1987063865 -> videoPacket.videoCodecType = VideoCodecType.VP9;//vp09
                    default -> videoPacket.videoCodecType = VideoCodecType.UNKNOWN;
                }
                videoPacket.exPacketType=FLVVideoPacket.parseExPacketType(firstByte);
                // For 0x91 the packet type is the low nibble, 1 (CODEC_FRAMES), and the frame type
                // is bits 4 to 6, 1 (KEYFRAME).
                videoPacket.videoFrameType= FLVVideoPacket.parseExVideoFrameType(firstByte);
                videoPacket.isExtended=true;
            }else{// is classic packet type.
                // For 0x17 this gives KEYFRAME and AVC_H264; parseVideoCodec never yields HEVC,
                // AV1 or VP9, so those reach the codec switch only through the enhanced header.
                videoPacket.videoFrameType= FLVVideoPacket.parseVideoFrameType(firstByte);
                videoPacket.videoCodecType=FLVVideoPacket.parseVideoCodec(firstByte);
            }
            switch (videoPacket.getVideoCodecType()) {
                case AVC_H264 -> {
                    // With two to four bytes left only the packet type is read and the packet
                    // stays invalid; with one or none nothing more is read.
                    if (payload.remaining() < 5 && payload.remaining() > 1) {
                        videoPacket.avcPacketType = FLVVideoPacket.parseAVCPacketType(payload.get());
                    }
                    // Five remaining bytes cover the packet type and three composition time bytes,
                    // plus at least one data byte.
                    if (payload.remaining() >= 5) {
                        videoPacket.avcPacketType = FLVVideoPacket.parseAVCPacketType(payload.get());
                        if (videoPacket.avcPacketType == AVCPacketType.NALU) {
                            // Bytes 0x00 0x00 0x21 give 33; bytes 0xFF 0xFF 0xDF give a short of
                            // -1 shifted to -256, and or-ing 0xDF yields -33.
                            videoPacket.compositionTime = ((payload.getShort() << 8) | (payload.get() & 0xFF));// signed 24-bit composition time
                        } else {
                            // Other packet types get 0, yet their three bytes are still skipped by
                            // the fixed copy offset below.
                            videoPacket.compositionTime = 0;
                        }
                        // Frame data is copied from index 5 of the backing array, past the tag
                        // header byte, the packet type and the three composition bytes, however
                        // far the buffer position moved.
                        videoPacket.videoFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), 5, payload.array().length)).position(0);
                        videoPacket.isProcessed = true;
                        videoPacket.isValid = true;
                    }
                }
                case HEVC_H265 , AV1 , VP9 ->{
                    // Only HEVC coded frames carry a composition time; AV1 and VP9 frames start here.
                    if(videoPacket.getExPacketType()== EXPacketType.CODEC_FRAMES && videoPacket.videoCodecType==VideoCodecType.HEVC_H265){
                        // HEVC coded frames need three composition bytes; if they are missing the
                        // method returns and the packet stays invalid.
                        if(payload.remaining()<3){
                            return;
                        }
                        videoPacket.compositionTime= ((payload.getShort() << 8) | (payload.get() & 0xFF));// signed 24-bit composition time
                    }
                    // This copies from the current position, so data starts at index 8 for HEVC
                    // coded frames and at index 5 otherwise; with nothing left videoFrameData
                    // stays null, yet the packet is still marked valid.
                    if (payload.remaining() > 0) {
                        videoPacket.videoFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), payload.position(), payload.array().length)).position(0);
                    }
                    videoPacket.isProcessed=true;
                    videoPacket.isValid=true;
                }
                // Other codecs, including UNKNOWN, leave both flags false.
                default -> {
                }
            }
        }
    }


    /*
      1: keyframe (for AVC, a seekable frame)
      2: inter frame (for AVC, a non-seekable frame)
      3: disposable inter frame (H.263 only)
      4: generated keyframe (reserved for server use only)
      5: video info/command frame
     */
    public static VideoFrameType parseVideoFrameType(int data){
        int firstByte=data&0xFF;
        // For 0x27 the upper nibble is 2, giving INTERFRAME; 0 and 6 to 15 give UNKNOWN.
        int frameByteType = (firstByte & 0xF0) >> 4;// upper nibble of the first byte
        VideoFrameType type;
        switch (frameByteType) {
            case 1 -> type = VideoFrameType.KEYFRAME;
            case 2 -> type = VideoFrameType.INTERFRAME;
            case 3 -> type = VideoFrameType.DISPOSABLE_INTERFRAME;
            case 4 -> type = VideoFrameType.GENERATED_KEYFRAME;
            case 5 -> type = VideoFrameType.VIDEO_INFO;
            default -> type = VideoFrameType.UNKNOWN;
        }
        return type;
    }

    /*
      Frame type of the enhanced header: the three bits below the high bit.
      */
    public static VideoFrameType parseExVideoFrameType(int data){
        // Masking with 0xF8, shifting by 4 and keeping three bits drops the high enhanced flag, so
        // 0x91 gives 1 and 0xA1 gives 2.
        int firstByte=(data&0xF8)>>4;
        int frameByteType = firstByte & 0b0111;
        VideoFrameType type;
        switch (frameByteType) {
            case 1 -> type = VideoFrameType.KEYFRAME;
            case 2 -> type = VideoFrameType.INTERFRAME;
            case 3 -> type = VideoFrameType.DISPOSABLE_INTERFRAME;
            case 4 -> type = VideoFrameType.GENERATED_KEYFRAME;
            case 5 -> type = VideoFrameType.VIDEO_INFO;
            default -> type = VideoFrameType.UNKNOWN;
        }
        return type;
    }
    /*
     * 1: JPEG (currently unused)
     * 2: Sorenson H.263
     * 3: Screen video
     * 4: On2 VP6
     * 5: On2 VP6 with alpha channel
     * 6: Screen video version 2
     * 7: AVC
     */
    public static VideoCodecType parseVideoCodec(int data){
        int firstByte=data&0xFF;
        // Only the low nibble is used; 0 and 8 to 15 give UNKNOWN.
        int codecByteType = (firstByte & 0x0F);
        VideoCodecType codec;
        switch (codecByteType){
            case 1 -> codec = VideoCodecType.JPEG;
            case 2 -> codec = VideoCodecType.SORENSON_H263;
            case 3 -> codec = VideoCodecType.SCREEN_VIDEO;
            case 4 -> codec = VideoCodecType.ON2P6;
            case 5 -> codec = VideoCodecType.ON2VP6A;
            case 6 -> codec = VideoCodecType.SCREEN_VIDEO2;
            case 7 -> codec = VideoCodecType.AVC_H264;
            default -> codec = VideoCodecType.UNKNOWN;
        }
        return codec;
    }

    public static AVCPacketType parseAVCPacketType(int data){
        AVCPacketType packetType;
        // The byte is used unmasked; values outside 0 to 5 are printed to standard output and
        // mapped to UNKNOWN.
        switch (data){
            case 0 ->packetType= AVCPacketType.SEQUENCE_HEADER;
            case 1 ->packetType= AVCPacketType.NALU;
            case 2 ->packetType= AVCPacketType.END_OF_SEQUENCE;
            case 3 ->packetType= AVCPacketType.CODED_FRAMES_X;
            case 4 ->packetType= AVCPacketType.METADATA;
            case 5 ->packetType= AVCPacketType.MPEG2_TS_SEQUENCE_START;
            default -> {
                System.out.println("Unknown type: "+data);
                packetType= AVCPacketType.UNKNOWN;
            }
        }
        return packetType;
    }

    public static EXPacketType parseExPacketType(int data){
        int firstByte=data&0xFF;
        // The low nibble is read, so values 6 to 15 give UNKNOWN.
        int packetTypeByte = (firstByte & 0x0F);
        EXPacketType packetType;
        switch (packetTypeByte){
            case 0 ->packetType= EXPacketType.SEQUENCE_START;
            case 1 ->packetType= EXPacketType.CODEC_FRAMES;
            case 2 ->packetType= EXPacketType.SEQUENCE_END;
            case 3 ->packetType= EXPacketType.CODED_FRAMES_X;
            case 4 ->packetType= EXPacketType.METADATA;
            case 5 ->packetType= EXPacketType.MPEG2_TS_SEQUENCE_START;
            default -> packetType= EXPacketType.UNKNOWN;
        }
        return packetType;
    }
    @Override
    public String toString(){
        // Only packets that read marked as parsed print their fields; avcPacketType stays null for
        // enhanced packets.
        if(isValid && isProcessed){
            return "codec: "+this.videoCodecType
                    +" | frameType: "+videoFrameType
                    +" | avc: "+this.avcPacketType
                    + " | ts: "+this.timestamp;
        }else{
            return "Invalid";
        }

    }

}
