/*
 * Serializes an "mehd" box holding one 32-bit fragment duration, which is 1000 when the
 * no-argument constructor is used.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class MediaExtendsHeaderBox extends AbstractBox {

	/*fields*/
	private int fragmentDuration = 1000;
	
	/*constructors*/
	public MediaExtendsHeaderBox(int fragmentDuration) {
		super("mehd", 0, 0);
		this.fragmentDuration = fragmentDuration;
	}
	
	public MediaExtendsHeaderBox() {
		super("mehd", 0, 0);
		// The field initializer already holds 1000; this line sets it again, so both constructors
		// end with an explicitly assigned value.
		this.fragmentDuration = 1000;
	}

	/*public override*/
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		byte[] fragmentDuration = ByteUtilities.writeUnsingedInt32(this.fragmentDuration);
		
		// The leading 4 is the size word written first; with a four-byte title and four-byte
		// words, the box is 4 + 4 + 4 + 4 = 16 bytes.
		int size = 	4 + title.length +
					flags.length +
					fragmentDuration.length;

		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(fragmentDuration);
		
		return super.payload.array();
	}
	
	/*getters*/
	public final int getFragmentDuration() {
		return this.fragmentDuration;
	}
}
