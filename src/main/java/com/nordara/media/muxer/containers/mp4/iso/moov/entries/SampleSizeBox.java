/*
 * Serialises one 32-bit size per sample as a size-prefixed box. The layout is a size word, the
 * encoded title, the flags, the sample count, one word per sample, then four zero bytes. Samples
 * are gathered through the constructor or addEntry and encoded when build runs.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SampleSizeBox extends AbstractBox {

  private final ArrayList<SampleSizeSample> samples;

  public SampleSizeBox(final int flags, final ArrayList<SampleSizeSample> entries) {
    super("stsz", 0, 0);
    this.flags = flags;
    samples = entries;
  }

  public SampleSizeBox(final int flags) {
    super("stsz", 0, 0);
    this.flags = flags;
    samples = new ArrayList<SampleSizeSample>();
  }

  @Override
  public final byte[] build() {

    final byte[] titleSequence = MP4Utilities.writeString(title);
    final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(flags);
    final byte[] entryCount = ByteUtilities.writeUnsingedInt32(samples.size());
    final byte[] entryBlock = buildEntries();

    // four trailing zero bytes written after the entries
    final int additional = 4;
    // Counts the size word (4) and the trailing zeros (additional); two samples and a four-byte
    // title give 4 + 4 + 4 + 8 + 4 + 4 = 28.
    final int overallSize = titleSequence.length + flagBlock.length + entryCount.length + entryBlock.length + 4 + additional;

    payload = ByteBuffer.allocate(overallSize);

    payload.put(ByteUtilities.writeUnsingedInt32(overallSize));

    payload.put(titleSequence);
    payload.put(flagBlock);
    payload.put(entryCount);

    if (samples.size() > 0) {
      payload.put(entryBlock);
    }

    // These four bytes fill the last slots of the buffer, so the returned array ends exactly at
    // overallSize.
    payload.put((byte) 0);
    payload.put((byte) 0);
    payload.put((byte) 0);
    payload.put((byte) 0);

    return payload.array();
  }

  public final void addEntry(final SampleSizeSample sample) {
    samples.add(sample);
  }

  private final byte[] buildEntries() {

    final ByteBuffer blockPayload = ByteBuffer.allocate(samples.size() * 4);

    for (int i = 0; i < samples.size(); i++) {
      blockPayload.put(ByteUtilities.writeUnsingedInt32(samples.get(i).getEntrySize()));
    }
    return blockPayload.array();
  }
}
