/*
 * Lists the mono and stereo channel layouts, plus an UNKNOWN fallback.
 */
package com.nordara.media.muxer.codecs.audio;

public enum AudioChannels {
	SND_MONO,
	SND_STEREO,
	UNKNOWN
}
