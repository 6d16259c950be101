/*
 * Wraps one FLV audio tag and decodes its two header bytes into codec, sample rate, sample size,
 * channel layout and packet type. Each data-carrying constructor stores the payload and timing,
 * rewinds the payload and calls the static read. read fills the parsed fields and, when frame
 * bytes follow the header, copies them into audioFrameData and marks the packet processed and
 * valid. copy builds a packet through the no-argument constructor and setters from fields that are
 * already parsed, instead of parsing again, and the parse helpers can also be called on their own,
 * each masking one bit field.
 */
package com.nordara.storm.streaming.containers.flv;

import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.types.AudioChannels;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.AudioSampleRate;
import com.nordara.storm.streaming.containers.types.AudioSampleSize;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVAudioPacket extends AbstractFLVPacket implements IAudioPacket, IMediaPacket {
    private AudioCodecType audioCodec;
    private AudioSampleRate audioSampleRate;
    private AudioSampleSize audioSampleSize;
    private AudioChannels audioChannels;
    private AudioPacketType audioPacketType;
    /**
     * Stays at 1024 because nothing in this class assigns it; copy does not carry it over and
     * relies on this default.
     */
    private int audioSamples =1024;
    ByteBuffer audioFrameData;

    public FLVAudioPacket(RTMPAudioFrame audioFrame){
        this.packetType= PacketType.AUDIO_PACKET;
        this.payload=audioFrame.getPayloadData();
        // Rewinding matters because read starts consuming at the current position and expects the
        // first header byte there.
        this.payload.position(0);
        this.timestamp=audioFrame.getTimestamp();
        this.timestampDelta=audioFrame.getTimestampDelta();
        FLVAudioPacket.read(this);
        // A negative delta is only reported on standard output; the packet is kept as parsed.
        if(timestampDelta!=null && timestampDelta<0){
            System.out.println("A| d: "+timestampDelta+" | D:"+duration);
        }
    }

    /**
     * Unlike the frame-based constructor, the timestamp cannot be null here, though the delta may
     * be.
     */
    public FLVAudioPacket(ByteBuffer payload,int timestamp,Integer timestampDelta){
        this.packetType= PacketType.AUDIO_PACKET;
        this.payload=payload;
        this.payload.position(0);
        this.timestamp=timestamp;
        this.timestampDelta=timestampDelta;
        FLVAudioPacket.read(this);
    }

    @Override
    public IMediaPacket copy() {
        FLVAudioPacket copyPacket=new FLVAudioPacket();
        // The source payload is rewound before the put, which consumes it, and again after it, so
        // the original is left at position 0; flip then makes the clone readable from 0 up to the
        // bytes written.
        ByteBuffer clone=ByteBuffer.allocate(payload.capacity());
        payload.rewind();
        clone.put(payload);
        payload.rewind();
        clone.flip();
        copyPacket.setPayLoad(clone);
        copyPacket.setAudioFrameData(ByteBufferUtilities.copy(audioFrameData));
        copyPacket.setAudioCodec(audioCodec);
        copyPacket.setAudioSampleRate(audioSampleRate);
        copyPacket.setAudioSampleSize(audioSampleSize);
        copyPacket.setAudioChannels(audioChannels);
        copyPacket.setAudioPacketType(audioPacketType);
        copyPacket.setTimestamp(timestamp);
        copyPacket.setTimestampDelta(timestampDelta);
        copyPacket.setCompositionTime(compositionTime);
        copyPacket.setID(id);
        copyPacket.setOriginalID(originalID);
        copyPacket.setDuration(duration);
        // The flags are copied as they are, so copying an unparsed or invalid packet gives an
        // equally invalid copy.
        copyPacket.isProcessed=this.isProcessed;
        copyPacket.isValid=this.isValid;
        return copyPacket;
    }

    public FLVAudioPacket(){
        this.packetType= PacketType.AUDIO_PACKET;
    }

    public void setAudioCodec(AudioCodecType audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setAudioSampleRate(AudioSampleRate audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public void setAudioSampleSize(AudioSampleSize audioSampleSize) {
        this.audioSampleSize = audioSampleSize;
    }

    public void setAudioChannels(AudioChannels audioChannels) {
        this.audioChannels = audioChannels;
    }

    public void setAudioPacketType(AudioPacketType audioPacketType) {
        this.audioPacketType = audioPacketType;
    }

    public void setAudioFrameData(ByteBuffer audioFrameData) {
        this.audioFrameData = audioFrameData;
    }

    @Override
    public AudioCodecType getAudioCodec(){
        return audioCodec;
    }

    @Override
    public AudioSampleRate getAudioSampleRate(){
        return audioSampleRate;
    }

    @Override
    public AudioSampleSize getAudioSampleSize(){
        return this.audioSampleSize;
    }

    @Override
    public AudioChannels getAudioChannels(){
        return this.audioChannels;
    }

    @Override
    public AudioPacketType getAudioPacketType(){
        return this.audioPacketType;
    }

    public ByteBuffer getAudioFrameData(){
        return this.audioFrameData;
    }

    public int getAudioSamples(){
        return this.audioSamples;
    }


    public static void read(FLVAudioPacket audioPacket){
        ByteBuffer payload=audioPacket.getPayload();
        // More than two bytes must remain before the header is parsed at all, and more than one
        // must remain after the two header bytes before frame data is taken. A payload therefore
        // needs at least four bytes to become valid; with exactly three the codec fields are set
        // but both flags stay false.
        if(payload.remaining()>2) {
            // Bytes are read signed, so values of 0x80 and above arrive negative; the bit-field
            // parsers mask with 0xFF, while parseAudioPacketType compares the raw value.
            int firstByte=payload.get();
            int secondByte=payload.get();
            // For a first byte of 0xAF the helpers give codec 10 (AAC), rate index 3 (F_44KHZ),
            // size bit 1 (SND_16BIT) and channel bit 1 (SND_STEREO); a second byte of 0 then gives
            // SEQUENCE_HEADER.
            audioPacket.audioCodec = FLVAudioPacket.parseAudioCodec(firstByte);
            audioPacket.audioSampleRate = FLVAudioPacket.parseAudioSampleRate(firstByte);
            audioPacket.audioSampleSize = FLVAudioPacket.parseAudioSampleSize(firstByte);
            audioPacket.audioChannels = FLVAudioPacket.parseAudioChannels(firstByte);
            audioPacket.audioPacketType = FLVAudioPacket.parseAudioPacketType(secondByte);
            if(payload.remaining()>1) {
                // Frame data is copied from index 2 of the backing array to its end, whatever the
                // buffer position, so it always leaves out exactly the two header bytes and lives
                // in a separate array from the payload.
                audioPacket.audioFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), 2, payload.array().length)).position(0);
                audioPacket.isProcessed=true;
                audioPacket.isValid=true;
            }
        }
    }


    /*
    Bits 0–3: Audio codec ID
     */
    public static AudioCodecType parseAudioCodec(int data){
        int firstByte=data&0xFF;
        // The upper nibble holds the format, so values 0 to 15 are possible; 9 and 11 to 15 fall
        // through to UNKNOWN.
        int soundFormatByteType=(firstByte&0xF0)>>4;
        AudioCodecType soundFormat;
        switch (soundFormatByteType){
            case 0->soundFormat= AudioCodecType.LINEAR_PCM_ENDIAN;
            case 1->soundFormat= AudioCodecType.ADPCM;
            case 2->soundFormat= AudioCodecType.MP3;
            case 3->soundFormat= AudioCodecType.LINEAR_PCM;
            case 4->soundFormat= AudioCodecType.NELLYMOSE_16;
            case 5->soundFormat= AudioCodecType.NELLYMOSE_8;
            case 6->soundFormat= AudioCodecType.NELLYMOSE;
            case 7->soundFormat= AudioCodecType.G711A;
            case 8->soundFormat= AudioCodecType.G711;
            case 10->soundFormat= AudioCodecType.AAC;
            default -> soundFormat= AudioCodecType.UNKNOWN;
        }
        return soundFormat;
    }

    /*
    Bits 4-5: Audio sample rate
     */
    public static AudioSampleRate parseAudioSampleRate(int data){
        int firstByte=data&0xFF;
        // Masking with 0x0C and shifting by 2 gives 0 to 3, so every value maps to a rate and the
        // default branch is never reached.
        int soundRateByte=(firstByte&0x0C)>>2;
        AudioSampleRate soundRate;
        switch (soundRateByte){
            case 0->soundRate= AudioSampleRate.SR_05KHZ;
            case 1->soundRate= AudioSampleRate.F_11KHZ;
            case 2->soundRate= AudioSampleRate.F_22KHZ;
            case 3->soundRate= AudioSampleRate.F_44KHZ;
            default -> soundRate= AudioSampleRate.UNKNOWN;
        }
        return soundRate;
    }

    /*
     Bit 6: Audio sample size, bits per audio sample (0 = 8-bit samples, 1 = 16-bit samples)
     */
    private static AudioSampleSize parseAudioSampleSize(int data){
        int firstByte=data&0xFF;
        // A single bit can only be 0 or 1, so UNKNOWN is not produced here; the same holds for the
        // channel bit below.
        int soundSizeByte = (firstByte & 0x02) >> 1;
        AudioSampleSize soundSize;
        switch (soundSizeByte){
            case 0->soundSize= AudioSampleSize.SND_8BIT;
            case 1->soundSize= AudioSampleSize.SND_16BIT;
            default -> soundSize= AudioSampleSize.UNKNOWN;
        }
        return soundSize;
    }

    /*
    0	mono audio (1 channel)
    1	stereo audio (2 channels)
    */
    public static AudioChannels parseAudioChannels(int data){
        int firstByte=data&0xFF;
        int soundTypeByte = firstByte & 0x01;
        AudioChannels soundType;
        switch (soundTypeByte){
            case 0->soundType= AudioChannels.SND_MONO;
            case 1->soundType= AudioChannels.SND_STEREO;
            default -> soundType= AudioChannels.UNKNOWN;
        }
        return soundType;
    }

    public static AudioPacketType parseAudioPacketType(int data){
        AudioPacketType soundPacketType;
        // The second byte is used unmasked; 0 gives a sequence header, 1 raw frame data, and
        // anything else UNKNOWN.
        switch (data){
            case 0->soundPacketType= AudioPacketType.SEQUENCE_HEADER;
            case 1->soundPacketType= AudioPacketType.RAW;
            default ->soundPacketType= AudioPacketType.UNKNOWN;
        }
        return soundPacketType;
    }



    @Override
    public String toString(){
        // Both flags must be set, which read does only after it has extracted frame data;
        // otherwise the text is just Invalid.
        if(isValid && isProcessed) {
            return "codec: " + audioCodec + " | sampleSize: " + audioSampleSize
                    + " | sampleRate: " + audioSampleRate + " | samples: " + audioSamples
                    + " | channels: " + audioChannels + " | ts: " + timestamp;
        }else{
            return "Invalid";
        }

    }



}
