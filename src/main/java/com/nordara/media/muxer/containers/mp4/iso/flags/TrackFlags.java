/*
 * Track header flag bits: enabled, used in the movie, used in preview.
 */
package com.nordara.media.muxer.containers.mp4.iso.flags;

public class TrackFlags {
	public static final int TRACK_ENABLED = 0x000001;
	public static final int TRACK_IN_MOVIE = 0x000002;
	public static final int TRACK_IN_PREVIEW = 0x000004;
}
