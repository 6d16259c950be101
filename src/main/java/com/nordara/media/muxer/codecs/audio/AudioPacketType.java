/*
 * Separates an audio sequence header from raw audio data, plus UNKNOWN.
 */
package com.nordara.media.muxer.codecs.audio;

public enum AudioPacketType {
	SEQUENCE_HEADER,
	RAW,
	UNKNOWN
}
