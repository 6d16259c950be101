/*
 * Serializes a "trex" box. The constructor stores a track ID and the per-sample defaults, and
 * build writes them as five 32-bit words after the size word, title and flags. The getters return
 * the stored values unchanged.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class TrackExtendsBox extends AbstractBox {

	/*fields*/
	private final int trackID;
	private final int defaultSampleDescriptionIndex;
	private final int defaultSampleDuration;
	private final int defaultSampleSize;
	private final int defaultSampleFlags;
	
	/*constructors*/
	public TrackExtendsBox(	int trackID, 
							int defaultSampleDescriptionIndex,
							int defaultSampleDuration,
							int defaultSampleSize,
							int defaultSampleFlags) {
		// Both numbers passed to super are 0 and nothing in this class changes them, so the flags
		// word written by build comes from this call.
		super("trex", 0, 0);
		
		this.trackID = trackID;
		this.defaultSampleDescriptionIndex = defaultSampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	/*public override*/
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		byte[] trackID = ByteUtilities.writeUnsingedInt32(this.trackID);
		byte[] sampleDescriptionIndex = ByteUtilities.writeUnsingedInt32(this.defaultSampleDescriptionIndex);
		byte[] sampleDuration = ByteUtilities.writeUnsingedInt32(this.defaultSampleDuration);
		byte[] sampleSize = ByteUtilities.writeUnsingedInt32(this.defaultSampleSize);
		byte[] sampleFlags = ByteUtilities.writeUnsingedInt32(this.defaultSampleFlags);
		
		// The leading 4 is the size word; with a four-byte title and four-byte words, the box is 4
		// + 4 + 4 + 5 × 4 = 32 bytes. The sum adds sample flags before sample size, but only the
		// puts below fix the byte order.
		int size = 4 + title.length +
							   flags.length +
							   trackID.length +
							   sampleDescriptionIndex.length +
							   sampleDuration.length +
							   sampleFlags.length +
							   sampleSize.length;
		
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(trackID);
		super.payload.put(sampleDescriptionIndex);
		super.payload.put(sampleDuration);
		// Sample size goes before sample flags, matching the field and constructor order.
		super.payload.put(sampleSize);
		super.payload.put(sampleFlags);
		
		return super.payload.array();
	}
	
	/*getters*/
	public final int getTrackID() {
		return this.trackID;
	}
	
	public final int getDefaultSampleDescriptionIndex() {
		return this.defaultSampleDescriptionIndex;
	}
	
	public final int getDefaultSampleDuration() {
		return this.defaultSampleDuration;
	}
	
	public final int getDefaultSampleSize() {
		return this.defaultSampleSize;
	}
	
	public final int getDefaultSampleFlags() {
		return this.defaultSampleFlags;
	}
}
