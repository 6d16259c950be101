package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

/**
 * Immutable pair of a sample count and the delta for those samples, written in that order by
 * DecodingTimeToSampleBox.
 */
public class DecodingTimeToSampleEntry {

  private final int sampleCount;
  private final int sampleDelata;

  public DecodingTimeToSampleEntry(final int sampleCout, final int sampleDelta) {
    sampleCount = sampleCout;
    sampleDelata = sampleDelta;
  }

  public final int getSampleCount() {
    return sampleCount;
  }

  public final int getSampleDelta() {
    return sampleDelata;
  }
}
