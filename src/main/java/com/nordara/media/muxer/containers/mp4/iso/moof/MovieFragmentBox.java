/*
 * Groups a fragment header with track fragments as a "moof" container, adding the header first and
 * the track fragments after it in the given order. It also keeps a direct reference to the header,
 * so callers can reach it without searching the child list.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentBox;

import java.util.ArrayList;
import java.util.List;

public final class MovieFragmentBox extends AbstractBoxCollection
{
    final MovieFragmentHeaderBox headerBox;

    public MovieFragmentBox(MovieFragmentHeaderBox in_header,
                            TrackFragmentBox in_videoRuns,
                            TrackFragmentBox in_audioRuns)
    {
        super("moof");

        boxCollection = new ArrayList<>();
        boxCollection.add(in_header);
        boxCollection.add(in_videoRuns);
        boxCollection.add(in_audioRuns);

        headerBox = in_header;
    }

    public MovieFragmentBox(MovieFragmentHeaderBox in_header,
                            List<TrackFragmentBox> in_trackFragments)
    {
        super("moof");

        boxCollection = new ArrayList<>();
        boxCollection.add(in_header);
        // Copies the entries into the box's own list, so later changes to in_trackFragments do not
        // alter the children; an empty list leaves only the header.
        for(int i = 0; i < in_trackFragments.size(); i++)
        {
            boxCollection.add(in_trackFragments.get(i));
        }

        headerBox = in_header;
    }

    public MovieFragmentHeaderBox getMovieFragmentHeaderBox()
    {
        return headerBox;
    }
}
