/*
 * Serialises a table of sample counts paired with per-sample deltas as a size-prefixed box. It
 * uses the same layout as the other table boxes here: size word, encoded title, flags, entry
 * count, then the entries. Entries accumulate through the constructor or addEntry and are encoded
 * only when build runs, so each build reflects the list at that moment.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DecodingTimeToSampleBox extends AbstractBox {

  private final ArrayList<DecodingTimeToSampleEntry> entries;

  public DecodingTimeToSampleBox(final int flags, final ArrayList<DecodingTimeToSampleEntry> entries) {
    super("stts", 0, 0);
    this.flags = flags;
    this.entries = entries;
  }

  public DecodingTimeToSampleBox(final int flags) {
    super("stts", 0, 0);
    this.flags = flags;
    entries = new ArrayList<DecodingTimeToSampleEntry>();
  }

  @Override
  public final byte[] build() {

    final byte[] titleSequence = MP4Utilities.writeString(title);
    final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(flags);
    final byte[] entryCount = ByteUtilities.writeUnsingedInt32(entries.size());
    final byte[] entryBlock = buildEntries();

    // The trailing 4 is the leading size word; three entries with a four-byte title give 4 + 4 + 4
    // + 24 + 4 = 40 bytes.
    final int overallSize = titleSequence.length + flagBlock.length + entryCount.length + entryBlock.length + 4;

    // build replaces payload on every call, so calling it again after addEntry yields a fresh,
    // larger box.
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

  public final void addEntry(final DecodingTimeToSampleEntry sample) {
    entries.add(sample);
  }

  private final byte[] buildEntries() {

    // two 32-bit values per entry
    final ByteBuffer blockPayload = ByteBuffer.allocate(entries.size() * 8);

    for (int i = 0; i < entries.size(); i++) {
      blockPayload.put(ByteUtilities.writeUnsingedInt32(entries.get(i).getSampleCount()));
      blockPayload.put(ByteUtilities.writeUnsingedInt32(entries.get(i).getSampleDelta()));
    }
    return blockPayload.array();
  }
}
