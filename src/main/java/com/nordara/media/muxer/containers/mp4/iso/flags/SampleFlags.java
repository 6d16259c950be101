/*
 * Bit masks for the 32-bit sample flags word of ISO media fragments, from the top bits down:
 * leading, dependency, redundancy, padding, non-sync and degradation priority.
 */
package com.nordara.media.muxer.containers.mp4.iso.flags;

public class SampleFlags {
	public static final int IS_LEADING_MASK = 0x0C000000;
	public static final int SAMPLE_DEPENDS_ON_MASK = 0x03000000;
	/**
	 * These values sit in the SAMPLE_DEPENDS_ON_MASK bits: 1 means the sample depends on others,
	 * and 2 means it depends on none.
	 */
	public static final int SAMPLE_DEPENDS_ON_OTHER = 0x01000000;
	public static final int SAMPLE_DEPENDS_ON_NO_OTHERS = 0x02000000;
	public static final int SAMPLE_IS_DEPENDED_ON_MASK = 0x00C00000;
	public static final int SAMPLE_HAS_REDUNDANCY_MASK = 0x00300000;
	public static final int SAMPLE_PADDING_VALUE_MASK = 0x000E0000;
	public static final int SAMPLE_IS_NOT_SYNC = 0x00010000;
	public static final int SAMPLE_DEGRADATION_PRIORITY_MASK = 0x0000FFFF;
}
