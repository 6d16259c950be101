/*
 * Groups an "mehd" header with one or two "trex" boxes under "mvex", header first.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

import java.util.ArrayList;

public final class MovieExtendsBox extends AbstractBoxCollection {
	
	public MovieExtendsBox( MediaExtendsHeaderBox extendsHeader, 
							TrackExtendsBox track1,
							TrackExtendsBox track2) {
		super("mvex");
		
		// This form replaces the inherited collection with a fresh list before adding, while the
		// one-track form adds to the inherited one.
		this.boxCollection = new ArrayList<>();
		this.boxCollection.add(extendsHeader);
		this.boxCollection.add(track1);
		this.boxCollection.add(track2);
	}

	public MovieExtendsBox(MediaExtendsHeaderBox extendsHeader, TrackExtendsBox track) {
		super("mvex");
		this.boxCollection.add(extendsHeader);
		this.boxCollection.add(track);
	}
}
