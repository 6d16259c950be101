/*
 * Serializes a "trun" box listing per-sample values for a run. buildSamples packs a table whose
 * row width depends on which per-sample bits are set in flags. build then places the size, type,
 * flags word, sample count and the optional data offset and first-sample flags in front of that
 * table. The sample list is stored by reference, so changes to it before build show in the output,
 * and setDataOffset may change the offset up to the build call.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class TrackRunBox extends AbstractBox
{

    /**
     * Flag bits for the run; the per-sample flags bit is taken from TrackRunSample instead.
     */
    public final static int DATA_OFFSET_PRESENT = 0x000001;
    public final static int FIRST_SAMPLE_FLAGS_PRESENT = 0x000004;
    public final static int SAMPLE_DURATION_PRESENT = 0x000100;
    public final static int SAMPLE_SIZE_PRESENT = 0x000200;
    public final static int SAMPLE_COMPOSITION_TIME_OFFSET = 0x000800;

    private int dataOffset;
    private final int firstSampleFlags;
    private final ArrayList<TrackRunSample> samples;

    public TrackRunBox(int in_flags,
                       int in_dataOffset,
                       ArrayList<TrackRunSample> in_samples,
                       int in_firstSampleFlags
                       )
    {
        super("trun", 1, in_flags);

        dataOffset = in_dataOffset;
        samples = in_samples;
        firstSampleFlags = in_firstSampleFlags;
    }

    public TrackRunBox(int in_flags,
                       int in_dataOffset,
                       ArrayList<TrackRunSample> in_samples
                       )
    {
        super("trun", 1, in_flags);

        dataOffset = in_dataOffset;
        samples = in_samples;
        firstSampleFlags = 0;
    }

    public final byte[] build()
    {
        byte[] title_arr = MP4Utilities.writeString(this.title);
        byte[] flags_arr = ByteUtilities.writeUnsingedInt32(this.flags);
        byte[] sampleCount = ByteUtilities.writeUnsingedInt32(samples.size());

        // The table is built before the size is summed because its length is part of the size.
        byte[] sampleTable_arr = buildSamples();

        // With flags 0x000301 (data offset, duration, size) and three samples, rows are 8 bytes
        // and the table is 24, so the size is 4 + 4 + 4 + 4 + 4 + 24 = 44 with a 4-byte type.
        int box_size = title_arr.length + flags_arr.length + sampleCount.length + sampleTable_arr.length + 4;
        if((flags & DATA_OFFSET_PRESENT) != 0)
        {
            box_size += 4; // int
        }
        if((flags & FIRST_SAMPLE_FLAGS_PRESENT) != 0)
        {
            box_size += 4; // int
        }

        payload = ByteBuffer.allocate(box_size);
        payload.put(ByteUtilities.writeUnsingedInt32(box_size));
        payload.put(title_arr);
        payload.put(flags_arr);
        payload.put(sampleCount);

        if((flags & DATA_OFFSET_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(dataOffset));
        }
        if((flags & FIRST_SAMPLE_FLAGS_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(firstSampleFlags));
        }
        // With no samples the table is a zero-length array and the box ends after the optional
        // fields.
        if(samples.size() > 0)
        {
            payload.put(sampleTable_arr);
        }

        return payload.array();
    }

    private final byte[] buildSamples()
    {

        // Row width is 4 bytes for each per-sample field bit set; with none set the table has zero
        // length whatever the sample count.
        int byte_len = 0;

        if((flags & SAMPLE_DURATION_PRESENT) != 0){ byte_len += 4; }
        if((flags & SAMPLE_SIZE_PRESENT) != 0){ byte_len += 4; }
        if((flags & TrackRunSample.SAMPLE_FLAGS_PRESENT) != 0){ byte_len += 4; }
        if((flags & SAMPLE_COMPOSITION_TIME_OFFSET) != 0){ byte_len += 4; }

		ByteBuffer samplesPayload = ByteBuffer.allocate(byte_len * samples.size());

        for(int i = 0; i < samples.size(); i++)
        {
        	TrackRunSample curr_sample = samples.get(i);

        	// Fields go in the fixed order duration, size, flags, composition offset, each only if
        	// its bit is set, matching the width summed above.
        	if((flags & SAMPLE_DURATION_PRESENT) != 0){ samplesPayload.put(ByteUtilities.writeUnsingedInt32(curr_sample.getDuration())); }
        	if((flags & SAMPLE_SIZE_PRESENT) != 0){ samplesPayload.put(ByteUtilities.writeUnsingedInt32(curr_sample.getSize())); }
        	if((flags & TrackRunSample.SAMPLE_FLAGS_PRESENT) != 0){ samplesPayload.put(ByteUtilities.writeUnsingedInt32(curr_sample.getFlags())); }
        	if((flags & SAMPLE_COMPOSITION_TIME_OFFSET) != 0){ samplesPayload.put(ByteUtilities.writeUnsingedInt32(curr_sample.getCompositionTimeOffset())); }
        }

        return samplesPayload.array();
    }

    public final void setDataOffset(int in_dataOffset) { dataOffset = in_dataOffset; }
}
