/*
 * Lists the audio codec kinds, with UNKNOWN as the last constant.
 */
package com.nordara.media.muxer.codecs.audio;

public enum AudioCodecType {
	LINEAR_PCM_ENDIAN,
	ADPCM,
	MP3,
	LINEAR_PCM,
	NELLYMOSE_16,
	NELLYMOSE_8,
	NELLYMOSE,
	G711A,
	G711,
	AAC,
	SPEEX,
	MP3_8,
	UNKNOWN;
}
