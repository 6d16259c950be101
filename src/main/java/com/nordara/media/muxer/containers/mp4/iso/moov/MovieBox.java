/*
 * Groups the movie header, the movie extends box and one or two tracks under "moov", optionally
 * followed by user data. Each constructor adds its arguments in parameter order, so the header
 * always comes first and user data, when given, comes last.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

public class MovieBox extends AbstractBoxCollection {
	
	public MovieBox(MovieHeaderBox movieHeader, 
					MovieExtendsBox movieExtends,
					TrackBox videoTrack,
					TrackBox AudioTrack) {
		super("moov");
		
		this.boxCollection.add(movieHeader);
		this.boxCollection.add(movieExtends);
		this.boxCollection.add(videoTrack);
		this.boxCollection.add(AudioTrack);
	}
	
	/**
	 * A movie with a single track, e.g. a stream without audio.
	 */
	public MovieBox(MovieHeaderBox movieHeader, MovieExtendsBox movieExtends, TrackBox track) {
		// Same order as the two-track form, with the second track left out.
		super("moov");
		this.boxCollection.add(movieHeader);
		this.boxCollection.add(movieExtends);
		this.boxCollection.add(track);
	}

	public MovieBox(MovieHeaderBox movieHeader,
					MovieExtendsBox movieExtends, 
					TrackBox videoTrack,
					TrackBox AudioTrack,
					UserDataBox userData) {
		
		super("moov");
		
		this.boxCollection.add(movieHeader);
		this.boxCollection.add(movieExtends);
		this.boxCollection.add(videoTrack);
		this.boxCollection.add(AudioTrack);
		this.boxCollection.add(userData);
	}
}
