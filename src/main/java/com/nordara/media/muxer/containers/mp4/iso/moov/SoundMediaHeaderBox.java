package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class SoundMediaHeaderBox extends AbstractBox {

	public SoundMediaHeaderBox(int flags) {
		super("smhd", 0, 0);
		
		super.flags = flags;
	}
	
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		
		// flags.length stands in for the size word. The two words written after the title are the
		// literal 1 and 0.
		int size = title.length +
					   flags.length +
					   4 +
					   4;
		
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(ByteUtilities.writeUnsingedInt32(1));
		super.payload.put(ByteUtilities.writeUnsingedInt32(0));
		
		return super.payload.array();
	}
}
