/*
 * Lists 8-bit and 16-bit sample sizes; their ordinals 0 and 1 match the trailing codes.
 */
package com.nordara.media.muxer.codecs.audio;

public enum AudioSampleSize {
	SND_8BIT, // 0x00
	SND_16BIT, // 0x01
	UNKNOWN
}
