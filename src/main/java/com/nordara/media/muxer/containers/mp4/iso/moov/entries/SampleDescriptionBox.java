/*
 * Wraps a list of child boxes in a size-prefixed box. It writes a size word, the encoded title,
 * the flags and the child count, followed by the concatenated output of each child's own build.
 * Children are built inside this build, so their bytes and sizes are taken at that moment. The
 * total size is known only after every child has been serialised.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SampleDescriptionBox extends AbstractBox {

  private final ArrayList<AbstractBox> entries;

  public SampleDescriptionBox(final int flags, final ArrayList<AbstractBox> entries) {
    super("stsd", 0, 0);
    this.flags = flags;
    this.entries = entries;
  }

  public SampleDescriptionBox(final int flags) {
    super("stsd", 0, 0);
    this.flags = flags;
    entries = new ArrayList<AbstractBox>();
  }

  /**
   * Convenience form for the single-entry case; further children can still be added with addEntry.
   */
  public SampleDescriptionBox(final int flags, final AbstractBox firstEntry) {
    super("stsd", 0, 0);
    this.flags = flags;
    entries = new ArrayList<AbstractBox>();
    entries.add(firstEntry);
  }

  @Override
  public final byte[] build() {

    final byte[] titleSequence = MP4Utilities.writeString(title);
    final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(flags);
    final byte[] entryCount = ByteUtilities.writeUnsingedInt32(entries.size());
    final byte[] entryBlock = buildEntries();

    // entryBlock length is the sum of the children's built sizes, so no fixed per-entry width is
    // assumed here, unlike the other table boxes.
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

  public final void addEntry(final AbstractBox entry) {
    entries.add(entry);
  }

  private final byte[] buildEntries() {

    // Children vary in length, so their bytes go into an accumulating array rather than a
    // ByteBuffer sized up front.
    final InfiniteByteArray blockPayload = new InfiniteByteArray();

    for (int i = 0; i < entries.size(); i++) {
      blockPayload.put(entries.get(i).build());
    }
    return blockPayload.getByteArray();
  }
}
