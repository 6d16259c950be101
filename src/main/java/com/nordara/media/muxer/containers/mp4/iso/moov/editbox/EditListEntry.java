package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

/**
 * Immutable values for one edit list record.
 */
public final class EditListEntry
{
	private final int segmentDuration;
	private final int mediaTime;
	private final double mediaRate;
	
	/**
	 * Constructor
	 * 
	 * @param segmentDuration
	 * @param mediaTime
	 * @param mediaRate (16.16)
	 */
	public EditListEntry(int segmentDuration, int mediaTime, double mediaRate)
	{
		this.segmentDuration = segmentDuration;
		this.mediaTime = mediaTime;
		// mediaRate is written as 16.16 fixed point, so 1.0, normal speed, becomes 0x00010000.
		this.mediaRate = mediaRate;
	}

	/**
	 * @return the segmentDuration
	 */
	public final int getSegmentDuration() { return this.segmentDuration; }

	/**
	 * @return the mediaTime
	 */
	public final int getMediaTime() { return this.mediaTime; }

	/**
	 * @return the mediaRate
	 */
	public final double getMediaRate() { return this.mediaRate; }
}
