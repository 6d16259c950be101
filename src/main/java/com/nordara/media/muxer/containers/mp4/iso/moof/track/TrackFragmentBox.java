/*
 * Bundles a track fragment header, a decode time box and a run box as a "traf" container, adding
 * them as children in that order and keeping typed references so the getters return each part
 * directly.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

import java.util.ArrayList;

public final class TrackFragmentBox extends AbstractBoxCollection
{
    private TrackFragmentHeaderBox header;
    private TrackFragmentDecodeTimeBox decodeTime;
    private final TrackRunBox runBox;

    public TrackFragmentBox(TrackFragmentHeaderBox header,
                            TrackFragmentDecodeTimeBox in_decodeTime,
                            TrackRunBox in_runBox)
    {
        super("traf");

        boxCollection = new ArrayList<>();
        boxCollection.add(header);
        boxCollection.add(in_decodeTime);
        boxCollection.add(in_runBox);

        this.header = header;
        decodeTime = in_decodeTime;
        runBox = in_runBox;
    }

    public final TrackFragmentHeaderBox getTFHeaderBox() { return header; }
    public final TrackFragmentDecodeTimeBox getTFDecodeTime() { return decodeTime; }
    public final TrackRunBox getTFRunBox() { return runBox; }
}
