/*
 * Flag bits for the track fragment header, marking which optional fields follow.
 * DEFAULT_BASE_IS_MOOF makes data offsets relative to the enclosing moof box.
 */
package com.nordara.media.muxer.containers.mp4.iso.flags;

public class TrackFragmentFlags {
	public static final int BASE_DATA_OFFSET_PRESENT = 0x000001;
	public static final int SAMPLE_DESCRIPTION_INDEX_PRESENT = 0x000002;
	public static final int DEFAULT_SAMPLE_DURATION_PRESENT = 0x000008;
	public static final int DEFAULT_SAMPLE_SIZE_PRESENT = 0x000010;
	public static final int DEFAULT_SAMPLE_FLAGS_PRESENT = 0x000020;
	public static final int DEFAULT_BASE_IS_MOOF = 0x020000;
}
