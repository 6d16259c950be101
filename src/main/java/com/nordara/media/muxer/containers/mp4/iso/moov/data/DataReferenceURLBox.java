/*
 * Serializes a url box made only of the size word, the "url " title and one flag word, with
 * nothing after the flag word.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class DataReferenceURLBox extends AbstractBox
{
	public DataReferenceURLBox(int flags)
	{
		super("url ",0,0);
		
		this.flags = flags;
	}

	@Override
	public final byte[] build()
	{
		final byte[] titleSequence = MP4Utilities.writeString(this.title);
		
		final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(1);
		
		// Title plus flag word, plus 4 for the size word written first; nothing else is allocated.
		int fullSize = titleSequence.length + flagBlock.length + 4;
		
		this.payload = ByteBuffer.allocate(fullSize);
		
		// box size
		this.payload.put(ByteUtilities.writeUnsingedInt32(fullSize));
		
		// box title
		this.payload.put(titleSequence);
		
		// box flags
		this.payload.put(flagBlock);
		
		return this.payload.array();
	}
	
}
