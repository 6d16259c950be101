/*
 * Serializes a "meta" box. build writes the size word, title and flags, then the handler's own
 * build output, then every entry's build output concatenated in list order. The handler and
 * entries are built afresh on each call to build.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MetaBox extends AbstractBox {

	private final ArrayList<AbstractBox> entries;
	private final AbstractBox handler;
	
	/**
	 * This starts with no entries, so only the handler follows the version and flags word.
	 */
	public MetaBox( AbstractBox handler) {
		super("meta", 0, 0);
		
		this.handler = handler;
		
		this.entries = new ArrayList<AbstractBox>();
	}
	
	public MetaBox( AbstractBox handler, AbstractBox firstEntry) {
		super("meta", 0, 0);
		
		this.handler = handler;
		
		this.entries = new ArrayList<AbstractBox>();
		this.entries.add(firstEntry);
	}
	
	public MetaBox( AbstractBox handler, ArrayList<AbstractBox> entries) {
		super("meta", 0, 0);
		
		this.handler = handler;
		
		// The caller's list is kept as is, not copied, so entries added to it later are included
		// by the next build.
		this.entries = entries;
	}
	
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		byte[] entries = this.buildEntries();
		// Entries are built before the handler, but the handler is written first; a null handler
		// throws NullPointerException here.
		byte[] handler = this.handler.build();
		
		// The 4 is the size word; for example, a 4-byte title, 4-byte flags, a 33-byte handler and
		// no entries give 4 + 4 + 33 + 0 + 4 = 45.
		int size = 	title.length + 
					flags.length +
					handler.length +
					entries.length + 4;
		
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(handler);
		super.payload.put(entries);
		
		return super.payload.array();
	}
	
	private final byte[] buildEntries() {
		InfiniteByteArray payload = new InfiniteByteArray();
		
		for (int i = 0; i < this.entries.size(); i++) {
			payload.put(this.entries.get(i).build());
		}
		
		return payload.getByteArray();
	}
}
