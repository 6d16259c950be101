/*
 * Serialises the sample-to-chunk table as a size-prefixed box. It writes a size word, the encoded
 * title, the flags and the entry count, then three 32-bit words per entry: first chunk, samples
 * per chunk and sample description index. Entries live in one list that is shared with any caller
 * who passed it in. build encodes them fresh on each call.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SampleToChunkBox extends AbstractBox {

    private final ArrayList<SampleToChunkEntry> samples;

    public SampleToChunkBox(final int flags, final ArrayList<SampleToChunkEntry> entries) {
        super("stsc", 0, 0);
        this.flags = flags;
        this.samples = entries;
    }

    public SampleToChunkBox(final int flags) {
        super("stsc", 0, 0);
        this.flags = flags;
        this.samples = new ArrayList<SampleToChunkEntry>();
    }

    @Override
    public final byte[] build() {

        final byte[] titleSequence = MP4Utilities.writeString(title);
        final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(flags);
        final byte[] entryCount = ByteUtilities.writeUnsingedInt32(samples.size());
        final byte[] entryBlock = buildEntries();

        // The trailing 4 is the size word; two entries with a four-byte title give 4 + 4 + 4 + 24
        // + 4 = 40.
        final int overallSize = titleSequence.length + flagBlock.length + entryCount.length + entryBlock.length + 4;

        payload = ByteBuffer.allocate(overallSize);

        payload.put(ByteUtilities.writeUnsingedInt32(overallSize));

        payload.put(titleSequence);
        payload.put(flagBlock);
        payload.put(entryCount);

        if (samples.size() > 0) {
            payload.put(entryBlock);
        }

        return payload.array();
    }


    public final void addEntry(final SampleToChunkEntry sample){
        samples.add(sample);
    }

    private final byte[] buildEntries(){

        // Twelve bytes per entry for the three words written below; with zero entries this is an
        // empty array and the put in build is skipped.
        final ByteBuffer blockPayload = ByteBuffer.allocate(samples.size() * 12);

        for (int i = 0; i < samples.size(); i++) {

            blockPayload.put(ByteUtilities.writeUnsingedInt32(samples.get(i).getFirstChunk()));
            blockPayload.put(ByteUtilities.writeUnsingedInt32(samples.get(i).getSamplesPerChunk()));
            blockPayload.put(ByteUtilities.writeUnsingedInt32(samples.get(i).getSampleDescriptionIndex()));
        }
        return blockPayload.array();
    }
}
