/*
 * Holds one sample's duration, size, flags word and composition time offset for a run box, which
 * reads them through the getters; constructors with fewer arguments set the omitted values to
 * zero.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof.track;

public final class TrackRunSample
{
	/**
	 * These repeat the run box's flag bits; SAMPLE_FLAGS_PRESENT is the one the run box reads from
	 * here to decide whether each sample's flags word is written.
	 */
	public final static int DATA_OFFSET_PRESENT = 0x000001;
    public final static int FIRST_SAMPLE_FLAGS_PRESENT = 0x000004;
    public final static int SAMPLE_DURATION_PRESENT = 0x000100;
    public final static int SAMPLE_SIZE_PRESENT = 0x000200;
    public final static int SAMPLE_FLAGS_PRESENT = 0x000400;
    public final static int SAMPLE_COMPOSITION_TIME_OFFSET = 0x000800;

    private final int sampleDuration;
    private final int sampleSize;
    /**
     * The sample's own flags word, separate from the run's flags; it is written only when the
     * run's flags include SAMPLE_FLAGS_PRESENT.
     */
    private final int flags;
    private final int compositionTimeOffset;

    public TrackRunSample(int in_sampleDuration,
                    int in_sampleSize,
                    int in_flags,
                    int in_compositionTimeOffset)
    {
        sampleDuration = in_sampleDuration;
        sampleSize = in_sampleSize;
        flags = in_flags;
        compositionTimeOffset = in_compositionTimeOffset;
    }

    public TrackRunSample(int in_sampleDuration, int in_sampleSize, int in_flags)
    {
        sampleDuration = in_sampleDuration;
        sampleSize = in_sampleSize;
        flags = in_flags;
        compositionTimeOffset = 0;
    }

    public TrackRunSample(int in_duration, int in_size)
    {
        sampleDuration = in_duration;
        sampleSize = in_size;
        flags = 0;
        compositionTimeOffset = 0;
    }

    public final int getDuration() { return sampleDuration; }
    public final int getSize() { return sampleSize; }
    public final int getFlags() { return flags; }
    public final int getCompositionTimeOffset() { return compositionTimeOffset; }

    public final String toString()
    {
        return "TrackRunSample:: duration: " + sampleDuration + " | size: " + sampleSize + " | compositionTimeOffset: " + compositionTimeOffset + " | flags: " + flags;
    }
}
