/*
 * Groups a media header, a data information box and a sample table under "minf", in that order.
 * The two constructors differ only in the header type, and only the video one calls
 * setStartByte(1).
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataInformationBox;

public class MediaInformationBox extends AbstractBoxCollection {
	
	public MediaInformationBox(	VideoMediaHeaderBox mediaHeader,
								DataInformationBox dataInformation,
								SampleTableBox sampleTable) {
		super("minf");
		
		this.boxCollection.add(mediaHeader);
		this.boxCollection.add(dataInformation);
		this.boxCollection.add(sampleTable);
		
		this.setStartByte(1);
	}
	
	public MediaInformationBox(	SoundMediaHeaderBox mediaHeader,
								DataInformationBox dataInformation,
								SampleTableBox sampleTable) {
		super("minf");
		
		this.boxCollection.add(mediaHeader);
		this.boxCollection.add(dataInformation);
		this.boxCollection.add(sampleTable);
	}
}
