package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

public class MovieBox extends AbstractBoxCollection {
	
	public MovieBox(MovieHeaderBox movieHeader, 
					MovieExtendsBox movieExtends,
					TrackBox videoTrack,
					TrackBox AudioTrack) {
		super("moov");
		
		// The order is header, extends, video track, audio track.
		this.boxCollection.add(movieHeader);
		this.boxCollection.add(movieExtends);
		this.boxCollection.add(videoTrack);
		this.boxCollection.add(AudioTrack);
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
		// User data, when given, comes last.
		this.boxCollection.add(userData);
	}
}
