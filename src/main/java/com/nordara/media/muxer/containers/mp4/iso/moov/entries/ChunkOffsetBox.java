/*
 * Serialises a table of 32-bit chunk offsets as a size-prefixed box. Entries are collected through
 * the constructors or addEntry. build writes a size word, the encoded title, the flags word, the
 * entry count and then one word per offset. The box size is computed before the buffer is
 * allocated, so each piece is encoded first and only then written in order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ChunkOffsetBox extends AbstractBox {

  /**
   * Stored by reference when passed in, so entries added later through addEntry also land in the
   * caller's list.
   */
  private final ArrayList<ChunkOffsetEntry> entries;

  public ChunkOffsetBox(final int flags, final ArrayList<ChunkOffsetEntry> entries) {
    super("stco", 0, 0);
    this.flags = flags;
    this.entries = entries;
  }

  public ChunkOffsetBox(final int flags) {
    super("stco", 0, 0);
    this.flags = flags;
    entries = new ArrayList<ChunkOffsetEntry>();
  }

  @Override
  public final byte[] build() {

    final byte[] titleSequence = MP4Utilities.writeString(title);
    final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(flags);
    final byte[] entryCount = ByteUtilities.writeUnsingedInt32(entries.size());
    final byte[] entryBlock = buildEntries();

    // The final 4 counts the size word itself; with a four-byte title and 3 entries this gives 4 +
    // 4 + 4 + 12 + 4 = 28.
    final int overallSize = titleSequence.length + flagBlock.length + entryCount.length + entryBlock.length + 4;

    payload = ByteBuffer.allocate(overallSize);

    payload.put(ByteUtilities.writeUnsingedInt32(overallSize));

    payload.put(titleSequence);
    payload.put(flagBlock);
    payload.put(entryCount);

    if (entries.size() > 0) {
      payload.put(entryBlock);
    }

    return payload.array();
  }

  public final void addEntry(final ChunkOffsetEntry sample) {
    entries.add(sample);
  }

  private final byte[] buildEntries() {

    // Sized for four bytes per offset, matching the one writeUnsingedInt32 call made for each
    // entry below.
    final ByteBuffer blockPayload = ByteBuffer.allocate(entries.size() * 4);

    for (int i = 0; i < entries.size(); i++) {
      blockPayload.put(ByteUtilities.writeUnsingedInt32(entries.get(i).getChunkOffset()));
    }
    return blockPayload.array();
  }
}
