/*
 * Serializes an "smhd" box whose body after the version and flags is a single zero word, so
 * balance is always written as zero.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class SoundMediaHeaderBox extends AbstractBox {

	public SoundMediaHeaderBox(int flags) {
		super("smhd", 0, 0);
		
		// The caller's flags overwrite the 0 passed to super and are written as the box's flags
		// word.
		super.flags = flags;
	}
	
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		
		// The 4s are the size word and the balance and reserved word (0) after the version and
		// flags.
		int size = title.length +
					   flags.length +
					   4 +
					   4;
		
		// With a four-byte title, the box is 4 + 4 + 4 + 4 = 16 bytes.
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(ByteUtilities.writeUnsingedInt32(0));
		
		return super.payload.array();
	}
}
