/*
 * Serializes a dref box as the size word, title and flag word, then the entry count, then each
 * entry's own build() output joined in list order. Entries can be any boxes, given either as a
 * list kept by reference or as a single first entry.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataReferenceBox extends AbstractBox
{
	private final ArrayList<AbstractBox> entries;
	
	public DataReferenceBox(int flags, ArrayList<AbstractBox> entries)
	{
		super("dref",0,0);
		
		this.flags = flags;
		this.entries = entries;
	}
	
	public DataReferenceBox(int flags, AbstractBox firstEntry)
	{
		super("dref",0,0);
		
		this.flags = flags;
		this.entries = new ArrayList<AbstractBox>();
		
		this.entries.add(firstEntry);
	}

	@Override
	public final byte[] build()
	{
		final byte[] titleSequence = MP4Utilities.writeString(this.title);
		
		final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(this.flags);
		
		final byte[] entryCount = ByteUtilities.writeUnsingedInt32(this.entries.size());
		final byte[] entryBlock = this.buildEntries();
		
		// 4 is the size word; the entry block's length comes from the children's actual output, so
		// entries of any size fit.
		int payloadLength = titleSequence.length + flagBlock.length + entryCount.length + entryBlock.length + 4;
		
		this.payload = ByteBuffer.allocate(payloadLength);
		
		// box size
		this.payload.put(ByteUtilities.writeUnsingedInt32(payloadLength));
		
		// box title
		this.payload.put(titleSequence);
		
		// box flags
		this.payload.put(flagBlock);
		
		// entry count
		this.payload.put(entryCount);
		
		// entries
		this.payload.put(entryBlock);
		
		return this.payload.array();
	}
	
	/**
	 * Each child is built afresh, so a child's build() runs once per parent build; an empty list
	 * yields an empty block while the count reads 0.
	 */
	private final byte[] buildEntries()
	{
		InfiniteByteArray blockPayload = new InfiniteByteArray();
		
		for (int i = 0; i < this.entries.size(); i++)
		{
			blockPayload.put(this.entries.get(i).build());
		}
		
		return blockPayload.getByteArray();
	}
}
