/*
 * Groups a media header, a handler reference and a media information box under an "mdia"
 * collection, added in that order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

public class MediaBox extends AbstractBoxCollection {

	public MediaBox(MediaHeaderBox mediaHeader,
					HandlerReferenceBox handlerReference,
					MediaInformationBox mediaInformation) {
		super("mdia");
		
		this.boxCollection.add(mediaHeader);
		this.boxCollection.add(handlerReference);
		this.boxCollection.add(mediaInformation);
	}

}
