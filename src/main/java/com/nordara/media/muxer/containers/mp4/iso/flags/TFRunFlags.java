/*
 * Flag bits for the track run box, marking which optional fields are present.
 */
package com.nordara.media.muxer.containers.mp4.iso.flags;

public class TFRunFlags {

	/**
	 * 0x000B05 combines data offset, first-sample flags, duration, size and composition offset.
	 * The audio value 0x000301 keeps only data offset, duration and size.
	 */
	public final static int DEFAULT_VIDEO_BOX_FLAG = 0x000B05;
	public final static int DEFAULT_AUDIO_B0X_FLAG = 0x000301;

	public final static int DATA_OFFSET_PRESENT = 0x000001;
	public final static int FIRST_SAMPLE_FLAGS_PRESENT = 0x000004;
	public final static int SAMPLE_DURATION_PRESENT = 0x000100;
	public final static int SAMPLE_SIZE_PRESENT = 0x000200;
	public final static int SAMPLE_FLAGS_PRESENT = 0x000400;
	public final static int SAMPLE_COMPOSITION_TIME_OFFSET = 0x000800;

}
