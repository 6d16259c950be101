/*
 * Wraps sample bytes as an "mdat" box; setData replaces the bytes and appendData extends them, and
 * build writes a size word, the type and the bytes into a fresh buffer.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class MediaDataBox extends AbstractBox
{
    private byte[] dataArray;

    public MediaDataBox(byte[] in_data)
    {
        super("mdat", 0, 0);
        dataArray = in_data;
    }

    public final void setData(byte[] in_data)
    {
        dataArray = in_data;
    }

    /**
     * Copies the held bytes, then in_data, into a new array of their summed length, so both arrays
     * must be non-null.
     */
    public final void appendData(byte[] in_data)
    {
        dataArray = ByteBuffer.allocate(dataArray.length + in_data.length).put(dataArray).put(in_data).array();
    }

    public final byte[] build()
    {
        byte[] title_arr = MP4Utilities.writeString(this.title);

        int box_size = title_arr.length + dataArray.length + 4;

        payload = ByteBuffer.allocate(box_size);
        payload.put(ByteUtilities.writeUnsingedInt32(box_size));
        payload.put(title_arr);
        payload.put(dataArray);

        return payload.array();
    }
}
