/*
 * Groups the five sample table children under "stbl" in a fixed order: sample description,
 * decoding time to sample, sample to chunk, sample size and chunk offset.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.ChunkOffsetBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.DecodingTimeToSampleBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleDescriptionBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleSizeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;

import java.util.ArrayList;

public final class SampleTableBox extends AbstractBoxCollection {

	
	public SampleTableBox(	SampleDescriptionBox sampleDescription,
							DecodingTimeToSampleBox decodeTimeToSample,
							SampleToChunkBox sampleToChunk,
							SampleSizeBox sampleSize,
							ChunkOffsetBox chunkOffset) {
		super("stbl");
		
		// The inherited collection is replaced by a fresh list before the five adds, so the list
		// starts with just these children in this order.
		this.boxCollection = new ArrayList<>();
		this.boxCollection.add(sampleDescription);
		this.boxCollection.add(decodeTimeToSample);
		this.boxCollection.add(sampleToChunk);
		this.boxCollection.add(sampleSize);
		this.boxCollection.add(chunkOffset);
	}
}
