/*
 * Serializes an elst box as the size word, title, flag word and entry count, then one fixed
 * 12-byte record per EditListEntry. Each record holds the segment duration, the media time and the
 * 16.16 media rate. Entries come from an empty list, a caller's list kept by reference, or a
 * single entry.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EditListBox extends AbstractBox
{
	private final ArrayList<EditListEntry> entries;
	
	/**
	 * Blank constructor
	 */
	public EditListBox()
	{
		super("elst",0,0);
		
		this.entries = new ArrayList<EditListEntry>();
	}
	
	/**
	 * Constructor for multiple entries
	 * 
	 * @param entries ArrayList of entries
	 */
	public EditListBox(ArrayList<EditListEntry> entries)
	{
		super("elst",0,0);
		
		this.entries = entries;
	}
	
	/**
	 * Constructor for single entry
	 * 
	 * @param firstEntry an EditListEntry
	 */
	public EditListBox(EditListEntry firstEntry)
	{
		super("elst",0,0);
		
		this.entries = new ArrayList<EditListEntry>();
		
		this.entries.add(firstEntry);
	}

	@Override
	public final byte[] build()
	{
		final byte[] titleSequence = MP4Utilities.writeString(this.title);
		
		final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(this.flags);
		
		final byte[] entryCount = ByteUtilities.writeUnsingedInt32(this.entries.size());
		final byte[] entryBlock = this.buildEntries();
		
		// The entry block is already entries × 12 bytes long, and 4 adds the size word.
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
	
	private final byte[] buildEntries()
	{
		// Each record is three 4-byte words, so two entries take 24 bytes. An empty list gives a
		// zero-length block with a count of 0. The buffer only fills exactly if all three helper
		// calls return 4 bytes.
		int blockSize = this.entries.size() * 12;
		
		ByteBuffer blockPayload = ByteBuffer.allocate(blockSize);
		
		for (int i = 0; i < this.entries.size(); i++)
		{
			blockPayload.put(ByteUtilities.writeUnsingedInt32(this.entries.get(i).getSegmentDuration()));
			blockPayload.put(ByteUtilities.writeUnsingedInt32(this.entries.get(i).getMediaTime()));
			blockPayload.put(MP4Utilities.writeFixedPoint16_16(this.entries.get(i).getMediaRate()));
		}
		
		return blockPayload.array();
	}
}
