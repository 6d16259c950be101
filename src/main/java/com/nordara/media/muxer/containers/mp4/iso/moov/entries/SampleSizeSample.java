/*
 * Immutable holder for one sample's size, written as a 32-bit word by SampleSizeBox.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

public class SampleSizeSample {

    private final int entrySize;

    public SampleSizeSample(final int entrySize) {
        this.entrySize = entrySize;
    }

    public final int getEntrySize() {
        return entrySize;
    }
}
