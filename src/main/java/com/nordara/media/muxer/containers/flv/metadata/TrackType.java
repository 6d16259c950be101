/*
 * Marks a track as video or audio, with UNKNOWN as the fallback.
 */
package com.nordara.media.muxer.containers.flv.metadata;

public enum TrackType {
	VIDEO,
	AUDIO,
	UNKNOWN
}
