/*
 * Serializes the ftyp box in this order: a 32-bit size, the title, the major brand, the minor
 * version, and then one code per compatible brand.
 */
package com.nordara.media.muxer.containers.mp4.iso;

import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;

/**
 * FileTypeBox builds the "ftyp" box with its major brand, minor version and compatible brands.
 * 
 */
public class FileTypeBox extends AbstractBox {

	private final String majorBrand;
	private final int minorVersion;
	private final String[] compatibleBrands;

	public FileTypeBox(String majorBrand, int minorVersion, String... compatibleBrands) {
		super("ftyp", 0, 0);
		this.majorBrand = majorBrand;
		this.minorVersion = minorVersion;
		this.compatibleBrands = compatibleBrands;
	}

	/**
	 * An autofill constructor, which initializes the box with default brand values.
	 */
	public FileTypeBox() {
		super("ftyp", 0, 0);
		// Defaults are major brand iso5, minor version 1, and the five compatible brands listed
		// below.
		this.majorBrand = "iso5";
		this.minorVersion = 1;
		this.compatibleBrands = new String[] { "avc1", "iso5", "dsms", "msix", "dash" };
	}

	@Override public final byte[] build() {
		byte[] titleSequence = MP4Utilities.writeString(this.title);
		byte[] entryBlock = buildEntries();
		// The three extra 4s cover the size field, the major brand and the minor version. If the
		// title and each brand encode to 4 bytes, the default box is 4+20+12 = 36 bytes.
		int fullSize = titleSequence.length + entryBlock.length + 4 + 4 + 4;
		this.payload = ByteBuffer.allocate(fullSize);
		// The leading size counts the whole box, including this field itself, as ISO base media
		// boxes require.
		this.payload.put(ByteUtilities.writeUnsingedInt32(fullSize));
		this.payload.put(titleSequence);
		this.payload.put(MP4Utilities.decodeInt32(majorBrand));
		this.payload.put(ByteUtilities.writeUnsingedInt32(this.minorVersion));
		this.payload.put(entryBlock);
		return this.payload.array();
	}

	private final byte[] buildEntries() {
		InfiniteByteArray payload = new InfiniteByteArray();
		// Brands are written in array order. An empty list gives an empty block, so a box with a
		// four-byte title is 16 bytes.
		for (int i = 0; i < this.compatibleBrands.length; i++) {
			payload.put(MP4Utilities.decodeInt32(this.compatibleBrands[i]));
		}
		return payload.getByteArray();
	}
}
