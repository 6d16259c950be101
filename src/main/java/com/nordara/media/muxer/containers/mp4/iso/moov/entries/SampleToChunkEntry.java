/*
 * Holds one sample-to-chunk row. Starting at firstChunk, and up to the next row's first chunk,
 * every chunk holds samplesPerChunk samples described by the entry at sampleDescriptionIndex.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

/**
 * Immutable holder for one "stsc" entry: first chunk, samples per chunk and description index.
 */
public class SampleToChunkEntry {

  private final int firstChunk;
  private final int samplesPerChunk;
  private final int sampleDescriptionIndex;

  /**
   * Values are stored as given; nothing here checks them.
   */
  public SampleToChunkEntry(final int firstChunk, final int samplesPerChunk, final int sampleDescriptionIndex) {
    this.firstChunk = firstChunk;
    this.samplesPerChunk = samplesPerChunk;
    this.sampleDescriptionIndex = sampleDescriptionIndex;
  }

  public final int getFirstChunk() {
    return firstChunk;
  }

  public final int getSamplesPerChunk() {
    return samplesPerChunk;
  }

  public final int getSampleDescriptionIndex() {
    return sampleDescriptionIndex;
  }
}
