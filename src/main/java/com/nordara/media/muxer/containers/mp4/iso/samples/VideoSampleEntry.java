/*
 * Serializes a video sample entry. It writes a 32-bit size, the encoded title, zeroed words around
 * the data reference index, width and height packed into one word, and both resolutions as 16.16
 * fixed point. Then come a frame count, a 32-byte length-prefixed compressor name, a depth word
 * and finally every child box in list order. The short constructor supplies defaults and an empty
 * child list. Boxes added with addEntry are re-serialized on each build.
 */
package com.nordara.media.muxer.containers.mp4.iso.samples;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;
import com.nordara.utilities.bytes.UTF8Utilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoSampleEntry extends AbstractBox {

    private final String                    codingName;
    private final int                       dataReferenceIndex;

    private final int                       width;
    private final int                       height;
    private final String                    compressionName;
    private final double                    horizResolution;
    private final double                    vertResolution;
    private final int                       frameCount;
    private final int                       depth;

    private final List<AbstractBox>         boxes;

    public VideoSampleEntry(final String codingName,
                            final int dataRefenceIndex,
                            final int width,
                            final int height,
                            final String compressionName,
                            final double horizResolution,
                            final double vertResolution,
                            final int frameCount,
                            final int depth,
                            final List<AbstractBox> boxes) {
        super(codingName, 0, 0);
        this.codingName             = codingName;

        this.dataReferenceIndex     = dataRefenceIndex;

        this.width                  = width;
        this.height                 = height;
        this.compressionName        = compressionName;
        this.horizResolution        = horizResolution;
        this.vertResolution         = vertResolution;
        this.frameCount             = frameCount;
        this.depth                  = depth;

        // The given list is kept by reference, so addEntry adds to the caller's list.
        this.boxes                  = boxes;
    }
    public VideoSampleEntry(final String codingName,
                            final int dataRefenceIndex,
                            final int width,
                            final int height) {
        super(codingName, 0, 0);
        this.codingName             = codingName;

        this.dataReferenceIndex     = dataRefenceIndex;

        this.width                  = width;
        this.height                 = height;
        // Defaults for this constructor: empty compressor name, 72.0 in both directions, one
        // frame, depth 24.
        this.compressionName        = "";
        this.horizResolution        = 72.0;
        this.vertResolution         = 72.0;
        this.frameCount             = 1;
        this.depth                  = 24;

        this.boxes                  = new ArrayList<AbstractBox>();
    }

    /*Presentation*/
    @Override
    public final byte[] build() {

        byte[]  titleS              = MP4Utilities.writeString(title);
        byte[]  boxesBA             = buildBoxes();
        byte[]  compressorNameS     = UTF8Utilities.convertToByte(compressionName);
        // The fixed part is 82 bytes: ten 4-byte words, 2 for the frame count, 32 for the
        // compressor name slot, and 8 for size and depth. A 4-byte title with no children gives
        // 86.
        int     payloadSize         = titleS.length     /*Type*/           +
                                      4 /*Reserved*/                       +
                                      4 /*Data Reference Index*/           +
                                      4 /*Reserved*/                       +
                                      4 /*Reserved*/                       +
                                      4 /*Reserved*/                       +
                                      4 /*Reserved*/                       +
                                      4 /*Width + Height*/                 +
                                      4 /*Horizontal Resolution*/          +
                                      4 /*Vertical Resolution*/            +
                                      4 /*Data Size*/                      +
                                      2 /*Frame Count*/                    +
                                      32 /*Compressor Name*/               +
                                      boxesBA.length                       +
                                      4 /*Size*/ + 4 /*Depth*/;

        payload                     = ByteBuffer.allocate(payloadSize);
        payload.put(ByteUtilities.writeUnsingedInt32(payloadSize));
        payload.put(titleS);
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //reserved (6)
        payload.put(ByteUtilities.writeUnsingedInt32(dataReferenceIndex)); //reserved + dataReferenceIndex

        payload.put(ByteUtilities.writeUnsingedInt32(0)); //reserved, pre_defined, reserved.
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //pre_defined
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //pre_defined
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //pre_defined

        // Width takes the high 16 bits and height the low 16, so 1920 by 1080 becomes 0x07800438;
        // each must fit in 16 bits or the two overlap.
        payload.put(ByteUtilities.writeUnsingedInt32(width<<16 | height));
        payload.put(MP4Utilities.writeFixedPoint16_16(horizResolution));
        payload.put(MP4Utilities.writeFixedPoint16_16(vertResolution));
        // This zero word is the one the size formula labels Data Size.
        payload.put(ByteUtilities.writeUnsingedInt32(0)); //reserved
        payload.put(ByteUtilities.writeUnsingedInt16(frameCount));
        // The compressor name slot is a length byte, the name bytes and zero padding, 32 bytes in
        // all.
        payload.put(ByteUtilities.writeUnsingedInt8(compressorNameS.length));
        payload.put(compressorNameS);
        // Padding runs from the name's byte length up to 31, so a 5-byte name gets 26 zeros (1 + 5
        // + 26 = 32). The name must encode to at most 31 bytes for the slot and the allocated size
        // to hold.
        for (int i=UTF8Utilities.getStringLengthInBytes(compressionName); i<31; i++) {
            payload.put((byte)0);
        }
        // Depth takes the high 16 bits and the low 16 are all ones, so depth 24 becomes
        // 0x0018FFFF.
        payload.put(ByteUtilities.writeUnsingedInt32(depth<<16 | 65535));
        // Children follow the depth word, after all fixed fields.
        payload.put(boxesBA);
        return payload.array();
    }
    /**
     * Concatenates each child's build output in list order; called from build, so children are
     * re-serialized on every call.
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
        boxes.add(box);
    }

    public final String getCodingName() {
        return codingName;
    }
    public final int getDataReferenceIndex() {
        return dataReferenceIndex;
    }

}
