/*
 * Serializes an audio sample entry: a 32-bit size, the encoded title, seven 32-bit words carrying
 * the data reference index, the channel count with sample size and the sample rate, then every
 * child box's output in list order. Children come from the constructor's list or from addEntry.
 * Each build re-serializes all of them, so an entry added after a build shows up only in the next
 * one.
 */
package com.nordara.media.muxer.containers.mp4.iso.samples;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioSampleEntry extends AbstractBox {

    private final String                    codingName;
    private final int                       dataReferenceIndex;

    private final int                       channelCount;
    private final int                       sampleSize;
    private final int                       sampleRate;

    private final List<AbstractBox>         boxes;

    public AudioSampleEntry(final String codingName,
                            final int dataRefenceIndex,
                            final int channelCount,
                            final int sampleSize,
                            final int sampleRate,
                            final List<AbstractBox> boxes) {
        super(codingName, 0, 0);
        this.codingName             = codingName;

        this.dataReferenceIndex     = dataRefenceIndex;

        this.channelCount           = channelCount;
        this.sampleSize             = sampleSize;
        this.sampleRate             = sampleRate;

        // The given list is stored as is, not copied, so addEntry later adds to the caller's list.
        this.boxes                  = boxes;
    }
    public AudioSampleEntry(final String codingName,
                            final int dataRefenceIndex,
                            final int channelCount,
                            final int sampleSize,
                            final int sampleRate) {
        super(codingName, 0, 0);
        this.codingName             = codingName;

        this.dataReferenceIndex     = dataRefenceIndex;

        this.channelCount           = channelCount;
        this.sampleSize             = sampleSize;
        this.sampleRate             = sampleRate;

        this.boxes                  = new ArrayList<AbstractBox>();
    }
    public AudioSampleEntry(final String    codingName,
                            final int       dataRefenceIndex) {
        // The box title is fixed to "none" here, so build writes that type while getCodingName
        // still returns the name passed in.
        super("none", 0, 0);
        this.codingName             = codingName;

        this.dataReferenceIndex     = dataRefenceIndex;

        // Defaults for this constructor: stereo, 16-bit samples, 44100 Hz.
        this.channelCount           = 2;
        this.sampleSize             = 16;
        this.sampleRate             = 44100;

        this.boxes                  = new ArrayList<AbstractBox>();
    }

    /*Presentation*/
    @Override
    public final byte[] build() {

        byte[]  titleS              = MP4Utilities.writeString(title);
        byte[]  boxesBA             = buildBoxes();
        // The fixed part is 32 bytes: seven 4-byte words plus the size field itself. A 4-byte
        // title with no children gives 36. The sum must match the puts below exactly, or the
        // buffer is left over- or underfilled.
        int     payloadSize         = titleS.length  /*Type*/       +
                                      4 /*Reserved*/               +
                                      4 /*Reserved*/               +
                                      4 /*Reserved*/               +
                                      4 /*Data Reference Index*/   +
                                      4 + 4 /*Reserved*/           +
                                      4 /*Reserved*/               +
                                      boxesBA.length               +
                                      4 /*Size*/;

        payload                     = ByteBuffer.allocate(payloadSize);
        payload.put(ByteUtilities.writeUnsingedInt32(payloadSize));
        payload.put(titleS);
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //reserved (6)
        payload.put(ByteUtilities.writeUnsingedInt32(dataReferenceIndex)); //reserved + dataReferenceIndex

        payload.put(ByteUtilities.writeUnsingedInt32(0));                   //reserved (8)
        payload.put(ByteUtilities.writeUnsingedInt32(0));                   //reserved (8)

        // Channel count fills the high 16 bits and sample size the low 16, so 2 channels at 16
        // bits becomes 0x00020010; a sample size above 65535 would spill into the channel bits.
        payload.put(ByteUtilities.writeUnsingedInt32(channelCount<<16 | sampleSize)); //channelCount + sampleSize
        payload.put(ByteUtilities.writeUnsingedInt32(0));                             //reserved + pre_defined
        // The rate sits in the upper 16 bits with a zero lower half, so 44100 becomes 0xAC440000;
        // rates above 65535 lose their high bits to the shift.
        payload.put(ByteUtilities.writeUnsingedInt32(sampleRate<<16));                //samplerate + reseved

        payload.put(boxesBA);                                                         //boxes (ESDSBox)

        return payload.array();
    }
    /**
     * Concatenates each child's build output in list order into one growable buffer; because build
     * calls this every time, children are serialized fresh on each call.
     */
    private final byte[] buildBoxes() {

        final InfiniteByteArray blockPayload = new InfiniteByteArray();

        /*Fill payload with boxes.*/
        for (int i=0; i<boxes.size(); i++) {
            final AbstractBox box = boxes.get(i);
            blockPayload.put(box.build());
        }
        return blockPayload.getByteArray();
    }

    /*General*/
    public final void addEntry(final AbstractBox box) {
        // Only boxes added before build are included in its output.
        boxes.add(box);
    }

    public final String getCodingName() {
        return codingName;
    }
    public final int getDataReferenceIndex() {
        return dataReferenceIndex;
    }

    public final int getChannelCount() {
        return channelCount;
    }
    public final int getSampleSize() {
        return sampleSize;
    }
    public final int getSampleRate() {
        return sampleRate;
    }

}
