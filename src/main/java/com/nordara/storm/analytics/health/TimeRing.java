/*
 * Immutable holder of a start time, an end time and a duration; nothing here checks that duration
 * matches the two times.
 */
package com.nordara.storm.analytics.health;

/**
 * One timed span of a TimeChain.
 */
public class TimeRing {
	private final long startTime;
	private final long endTime;
	private final int duration;

	public TimeRing(long startTime, long endTime, int duration) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getDuration() {
		return duration;
	}
}
