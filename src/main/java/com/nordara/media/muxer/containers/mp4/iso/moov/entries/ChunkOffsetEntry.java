/*
 * Immutable holder for one chunk offset, read by ChunkOffsetBox when it writes its offset table.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

public class ChunkOffsetEntry {

  private final int chunkOffset;

  public ChunkOffsetEntry(final int chunkOffset) {
    this.chunkOffset = chunkOffset;
  }

  public final int getChunkOffset() {
    return chunkOffset;
  }
}
