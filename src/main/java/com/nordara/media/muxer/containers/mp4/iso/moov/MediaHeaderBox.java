/*
 * Serializes an "mdhd" box. The constructors fix the timescale, duration and language, and turn
 * the two times into box form with encodeDate against START_DATE. build writes each value as a
 * 32-bit word after the size word, title and flags. The language is packed by encodeLang only
 * inside build, so a bad code fails there, not in the constructor.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class MediaHeaderBox extends AbstractBox {
	
	/*fields*/
	private static final long START_DATE = -2082844800000l;
	
	private final int timescale;
	private final int duration;
	private final String language;
	private final long creationTime;
	private final long modificationTime;
	
	/*constructors*/
	public MediaHeaderBox(int timescale, int duration, String language, long creationTime, long modificationTime) {
		super("mdhd", 0, 0);
		
		this.timescale = timescale;
		this.duration = duration;
		this.language = language;
		
		this.creationTime = MP4Utilities.encodeDate(creationTime, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(modificationTime, START_DATE);
	}
	
	public MediaHeaderBox(int timescale, int duration, String language) {
		super("mdhd", 0, 0);

		this.timescale = timescale;
		this.duration = duration;
		this.language = language;
		
		// With no times given, START_DATE is encoded against itself, so both fields hold whatever
		// encodeDate returns for the base date.
		this.creationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
	}

	/*public override*/
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		byte[] creationDate = ByteUtilities.writeUnsingedInt32(this.creationTime);
		byte[] modificationTime = ByteUtilities.writeUnsingedInt32(this.modificationTime);
		byte[] timeScale = ByteUtilities.writeUnsingedInt32(this.timescale);
		byte[] duration = ByteUtilities.writeUnsingedInt32(this.duration);
		// The packed 15-bit code sits in the top 16 bits and the low 16 bits stay zero, so "und"
		// (21956, 0x55C4) becomes the word 0x55C40000.
		byte[] language = ByteUtilities.writeUnsingedInt32(encodeLang(this.language) << 16);
	
		int size = 	4 + title.length +
					flags.length +
					creationDate.length +
					modificationTime.length +
					timeScale.length +
					duration.length +
					language.length;

		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(creationDate);
		super.payload.put(modificationTime);
		super.payload.put(timeScale);
		super.payload.put(duration);
		super.payload.put(language);
		
		return super.payload.array();
	}
	
	/*private methods*/
	private final int encodeLang(String lang) throws IllegalArgumentException {
		// The check counts default-charset bytes, not characters, and a null language throws
		// NullPointerException here.
		if (lang.getBytes().length != 3) {
			throw new IllegalArgumentException("\"" + lang + "\" nie sk\u0142\u0105da si\u0119 z 3 liter!");
		}
		
		int value = 0;
		
		for (int i = 0; i < 3; i++) {
			// Shift binds looser than multiply, so each letter minus 0x60 moves by 10, 5, then 0
			// bits: for "und" that is 21<<10 + 14<<5 + 4 = 21956.
			value += ((int) lang.getBytes()[i] - 0x60) << (2 - i) * 5;
		}
		
		return value;
	}
}
