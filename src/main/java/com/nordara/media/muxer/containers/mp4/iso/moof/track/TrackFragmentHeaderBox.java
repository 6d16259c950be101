/*
 * Serializes a "tfhd" box whose optional fields are chosen by bits in its flags. build first sums
 * the size using the same bit tests it later uses to write. It then writes the size, type, flags
 * word and track ID, followed by each present field in a fixed order. The short constructor sets
 * every optional value to zero, so any bit it is given writes a zero field.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class TrackFragmentHeaderBox extends AbstractBox
{

    /**
     * Bit masks tested against flags; a set bit makes build count and write the matching field.
     */
    public final int BASE_DATA_OFFSET_PRESENT = 0x000001;
    public final int SAMPLE_DESCRIPTION_INDEX_PRESENT = 0x000002;
    public final int DEFAULT_SAMPLE_DURATION_PRESENT = 0x000008;
    public final int DEFAULT_SAMPLE_SIZE_PRESENT = 0x000010;
    public final int DEFAULT_SAMPLE_FLAGS_PRESENT = 0x000020;

    private final int trackID;
    private final int baseDataOffset;
    private final int sampleDescriptionIndex;
    private final int defaultSampleDuration;
    private final int defaultSampleSize;
    private final int defaultSampleFlags;

    public TrackFragmentHeaderBox(int in_flags, int in_trackID)
    {
        super("tfhd", 0, in_flags);
        trackID = in_trackID;
        baseDataOffset = 0;
        sampleDescriptionIndex = 0;
        defaultSampleDuration = 0;
        defaultSampleSize = 0;
        defaultSampleFlags = 0;
    }

    public TrackFragmentHeaderBox(int in_flags,
                                  int in_trackID,
                                  int in_baseDataOffset,
                                  int in_sampleDescriptionIndex,
                                  int in_defaultSampleDuration,
                                  int in_defaultSampleSize,
                                  int in_defaultSampleFlags
                                  )
    {
        super("tfhd", 0, in_flags);

        trackID = in_trackID;
        baseDataOffset = in_baseDataOffset;
        sampleDescriptionIndex = in_sampleDescriptionIndex;
        defaultSampleDuration = in_defaultSampleDuration;
        defaultSampleSize = in_defaultSampleSize;
        defaultSampleFlags = in_defaultSampleFlags;
    }

    public final byte[] build()
    {
        byte[] title_arr = MP4Utilities.writeString(this.title);
        byte[] flags_arr = ByteUtilities.writeUnsingedInt32(this.flags);
        byte[] trackID_arr = ByteUtilities.writeUnsingedInt32(trackID);

        // The base size is the size word, type, flags word and track ID; each test below adds that
        // field's width, so flags 0x000028 (duration and sample flags) give 16 + 4 + 4 = 24 with a
        // 4-byte type.
        int box_size = title_arr.length + flags_arr.length + trackID_arr.length + 4;
        if((flags & BASE_DATA_OFFSET_PRESENT) != 0)
        {
            box_size += 8; // long
        }
        if((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0)
        {
            box_size += 4; // int
        }
        if((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0)
        {
            box_size += 4; // unsigned int
        }
        if((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0)
        {
            box_size += 4; // unsigned int
        }
        if((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0)
        {
            box_size += 4; // unsigned int
        }

        // The buffer is sized exactly, so the write tests below must match the size tests above: a
        // field written without being counted overflows the buffer, and one counted but not
        // written leaves zero bytes at the end.
        payload = ByteBuffer.allocate(box_size);
        payload.put(ByteUtilities.writeUnsingedInt32(box_size));
        payload.put(title_arr);
        payload.put(flags_arr);
        payload.put(trackID_arr);
        if((flags & BASE_DATA_OFFSET_PRESENT) != 0)
        {
            // The base data offset takes 8 bytes, a zero high word and then the int value as the
            // low word, so only offsets that fit in an int are written.
            payload.put(ByteUtilities.writeUnsingedInt32(0));
            payload.put(ByteUtilities.writeUnsingedInt32(baseDataOffset));
        }
        if((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(sampleDescriptionIndex));
        }
        if((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(defaultSampleDuration));
        }
        if((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(defaultSampleSize));
        }
        if((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0)
        {
            payload.put(ByteUtilities.writeUnsingedInt32(defaultSampleFlags));
        }

        return payload.array();
    }
}
