/*
 * Groups a track header, an edit box and a media box under "trak", added in that order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditBox;

public class TrackBox extends AbstractBoxCollection {

	public TrackBox(TrackHeaderBox header, EditBox edit, MediaBox media) {
		super("trak");
		
		this.boxCollection.add(header);
		this.boxCollection.add(edit);
		this.boxCollection.add(media);
	}

}
