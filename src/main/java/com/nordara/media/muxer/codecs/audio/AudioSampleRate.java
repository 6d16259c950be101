/*
 * Lists sample rates named for 5, 11, 22 and 44 kHz, plus UNKNOWN.
 */
package com.nordara.media.muxer.codecs.audio;

public enum AudioSampleRate {
	SR_05KHZ,
	F_11KHZ,
	F_22KHZ,
	F_44KHZ,
	UNKNOWN
}
