/*
 * Serializes a box whose body is an opaque byte array: build writes a 32-bit total size, the
 * encoded title, then the bytes. The bytes can be replaced or extended before build, and each
 * build allocates a fresh buffer from the current contents.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries.codec;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class RawCodecBox extends AbstractBox {

    private byte[] dataArray;

    public RawCodecBox(final String title, final byte dataArray[]) {
        super(title, 0, 0);
        this.dataArray = dataArray;
    }

    public RawCodecBox(final String title) {
        super(title, 0, 0);
        this.dataArray = new byte[0];
    }

    /*General*/
    public final void setData(final byte dataArray[]) {
        this.dataArray = dataArray;
    }
    public final void appendData(byte[] data) {
        // Builds a new array sized for both parts, old bytes first, then the new ones: 10 existing
        // bytes plus 5 appended gives 15.
        this.dataArray = ByteBuffer
                            .allocate(this.dataArray.length+data.length)
                            .put(this.dataArray)
                            .put(data)
                            .array();
    }

    /*Presentation*/
    @Override
    public final byte[] build() {

        byte[] titleS                   = MP4Utilities.writeString(title);
        // The size counts the 4-byte size field itself, so a title encoding to 4 bytes with 8 data
        // bytes gives 16.
        int    payloadSize              = titleS.length + dataArray.length + 4/*size*/;

        /*Build.*/
        payload                         = ByteBuffer.allocate(payloadSize);
        payload.put(ByteUtilities.writeUnsingedInt32(payloadSize));
        payload.put(titleS);
        payload.put(dataArray);

        return payload.array();
    }

}
