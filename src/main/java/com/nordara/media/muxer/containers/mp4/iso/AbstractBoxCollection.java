package com.nordara.media.muxer.containers.mp4.iso;

import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This class works as a collector for all the boxes.
 * 
 */
public abstract class AbstractBoxCollection implements IBox {

	protected String title; // A 4-byte String
	protected ArrayList<IBox> boxCollection;
	protected ByteBuffer payload;
	protected byte startByte = 0;

	public AbstractBoxCollection(String title) {
		this.title = title;
		this.boxCollection = new ArrayList<IBox>();
	}

	/**
	 * setBoxCollection is a low-level setter method, to set the collection objects to here, without going through the addBox method for each one of them.
	 * 
	 * @param boxCollection
	 */
	protected void setBoxCollection(ArrayList<IBox> boxCollection) {
		// The list is kept as given, not copied, so later changes to it show up in build.
		this.boxCollection = boxCollection;
	}

	/**
	 * setStartByte stores a start byte for the collection. This is set to 0 by default.
	 * 
	 * @param number
	 */
	public void setStartByte(int number) {
		// Only the low 8 bits are kept, so 300 is stored as 44.
		this.startByte = (byte) number;
	}

	/**
	 * addBox will store a sub Box in the BoxCollection.
	 * 
	 * @param box
	 *            - The IBox object. This does not have to be an AbstractBox object.
	 */
	public final void addBox(IBox box) {
		// Children are built in the order they are added.
		this.boxCollection.add(box);
	}

	@Override public String getTitle() {
		return this.title;
	}

	/**
	 * Layout is a 4-byte size field, the title, then each child's bytes in the order they were
	 * added.
	 */
	@Override public byte[] build() {
		InfiniteByteArray collectorBuffer = new InfiniteByteArray();
		for (int i = 0; i < this.boxCollection.size(); i++) {
			collectorBuffer.put(this.boxCollection.get(i).build());
		}
		byte[] titleSequence = MP4Utilities.writeString(this.title);
		byte[] collectionSequence = collectorBuffer.getByteArray();
		// The size counts its own 4 bytes, so a 4-byte title with 24 bytes of children gives 32.
		int payloadLength = titleSequence.length + collectionSequence.length + 4;
		this.payload = ByteBuffer.allocate(titleSequence.length + collectionSequence.length + 4);
		this.payload.put(ByteUtilities.writeUnsingedInt32(payloadLength));
		this.payload.put(titleSequence);
		this.payload.put(collectionSequence);
		return this.payload.array();
	}
}
