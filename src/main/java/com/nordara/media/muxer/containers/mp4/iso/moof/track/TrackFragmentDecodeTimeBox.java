package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * The "tfdt" box, version 1: the version and flags word, then the decode time in 8 bytes, so the
 * size is 4 plus the type bytes plus 4 plus 8.
 */
public final class TrackFragmentDecodeTimeBox extends AbstractBox
{
    private final long decodeTime;

    public TrackFragmentDecodeTimeBox(long in_decodeTime)
    {
        super("tfdt", 1, 0);

        decodeTime = in_decodeTime;
    }

    public final byte[] build()
    {
        byte[] title_arr = MP4Utilities.writeString(this.title);
        byte[] flags_arr = ByteUtilities.writeUnsingedInt32(this.version << 24 | this.flags);
        byte[] decodeTime_arr = ByteUtilities.wirteUnsignedLong64(decodeTime);

        int box_size = title_arr.length + flags_arr.length + decodeTime_arr.length + 4;

        payload = ByteBuffer.allocate(box_size);
        payload.put(ByteUtilities.writeUnsingedInt32(box_size));
        payload.put(title_arr);
        payload.put(flags_arr);
        payload.put(decodeTime_arr);

        return payload.array();
    }

    public final long getDecodeTime() { return decodeTime; }

}
