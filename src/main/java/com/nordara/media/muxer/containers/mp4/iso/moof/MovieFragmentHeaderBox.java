/*
 * Serializes an "mfhd" box holding a fragment sequence number; setSequenceNumber can change the
 * number, and build reads it at call time, so a change must come before build.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class MovieFragmentHeaderBox extends AbstractBox
{

    private int sequenceNumber;

    public MovieFragmentHeaderBox(int in_sequenceNumber)
    {
        super("mfhd", 0, 0);

        sequenceNumber = in_sequenceNumber;
    }

    public final byte[] build()
    {
        byte[] title_arr = MP4Utilities.writeString(this.title);
        byte[] flags_arr = ByteUtilities.writeUnsingedInt32(this.flags);
        byte[] sequenceNumber_arr = ByteUtilities.writeUnsingedInt32(sequenceNumber);

        // Size word plus type plus the version and flags word plus the sequence number; with a
        // 4-byte type this is 4 + 4 + 4 + 4 = 16.
        int box_size = title_arr.length + flags_arr.length + sequenceNumber_arr.length + 4;

        payload = ByteBuffer.allocate(box_size);
        payload.put(ByteUtilities.writeUnsingedInt32(box_size));
        payload.put(title_arr);
        payload.put(flags_arr);
        payload.put(sequenceNumber_arr);

        return payload.array();
    }

    public final void setSequenceNumber(int in_sequenceNumber)
    {
        sequenceNumber = in_sequenceNumber;
    }

    public final int getSequenceNumber()
    {
        return sequenceNumber;
    }
}
