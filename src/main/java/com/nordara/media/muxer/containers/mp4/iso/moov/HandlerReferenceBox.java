/*
 * Serializes an "hdlr" box. build sums the parts into one size, fills a ByteBuffer of exactly that
 * size in field order and returns its backing array. The getters hand back the constructor's
 * strings unchanged.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class HandlerReferenceBox extends AbstractBox {
	
	/*fields*/
	private final String handlerType;
	private final String name;
	
	/*constructors*/
	public HandlerReferenceBox(String handlerType, String name) {
		super("hdlr", 0, 0);
		this.handlerType = handlerType;
		this.name = name;
	}
	
	/*public override*/
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		// The handler type goes through decodeInt32 rather than writeString, so it is written as
		// one 32-bit word.
		byte[] handlerType = MP4Utilities.decodeInt32(this.handlerType);
		byte[] name = MP4Utilities.writeString(this.name);
		
		// The 20 covers the size word plus the 4 zero bytes before the handler type and the 12
		// after it; the 1 is the zero byte that ends the name.
		int size =  title.length + 
					flags.length +
					handlerType.length +
					name.length + 20 +
					1;
		
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		//cala ta reszta jest zerowa non stop, wiec dlaczego nie skrocic tego
		for (int i = 0; i < 4; i++) super.payload.put((byte) 0);
		super.payload.put(handlerType);
		for (int i = 0; i < 12; i++) super.payload.put((byte) 0);
		super.payload.put(name);
		super.payload.put((byte) 0);

		return this.payload.array();
	}
	
	/*getters*/
	public final String getHanlder() {
		return this.handlerType;
	}

	public final String getName() {
		return this.name;
	}
}
