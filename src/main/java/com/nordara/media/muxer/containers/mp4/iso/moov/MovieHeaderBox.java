/*
 * Serializes an "mvhd" box. The constructors store timescale, duration, next track ID, rate,
 * volume and a 3x3 matrix, encoding both times through encodeDate against START_DATE; the short
 * form uses rate 1, volume 1 and the shared identity matrix. build writes the size, title and
 * flags, the two times, timescale, duration, rate, volume, 8 zero bytes, the nine matrix entries,
 * 24 zero bytes and the next track ID, in that order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class MovieHeaderBox extends AbstractBox {

	/*fields*/
	private static final long START_DATE = -2082844800000l;
	/**
	 * Row-major 3x3 identity; the short constructor stores this array itself and getMatrix returns
	 * it, so writing into the returned array changes it for every box made that way.
	 */
	private static final double[] DEFAULT_MOVIE_MATRIX = 
			{1, 0, 0,
			 0, 1, 0,
			 0, 0, 1};
	
	/**
	 * Holds the value already encoded by encodeDate, which is also what getCreationTime returns.
	 */
	private final long creationTime;
	private final long modificationTime;
	private final int timeScale;
	private final int duration;
	private final double rate;
	private final double volume;
	/**
	 * Read at indices 0 to 8 during build, so an array with fewer than nine entries throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	private final double matrix[];
	private final int nextTrackID;

	
	/*constructors*/
	public MovieHeaderBox(int timeScale, int duration, int nextTrackID, double rate, double volume, double matrix[], long creationTime, long modificationTime) {
		super("mvhd", 0, 0);

		this.timeScale = timeScale;
		this.duration = duration;
		this.nextTrackID = nextTrackID;
		this.rate = rate;
		this.volume = volume;
		this.matrix = matrix;
		this.creationTime = MP4Utilities.encodeDate(creationTime, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(modificationTime, START_DATE);
	}
	
	public MovieHeaderBox(int timeScale, int duration, int nextTrackID) {
		super("mvhd", 0, 0);
		
		this.timeScale = timeScale;
		this.duration = duration;
		this.nextTrackID = nextTrackID;
		this.rate = 1;
		this.volume = 1;
		this.matrix = DEFAULT_MOVIE_MATRIX;
		this.creationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
	}

	/*public override*/
	@Override
	public final byte[] build() {
		byte[] title = MP4Utilities.writeString(super.title);
		byte[] flags = ByteUtilities.writeUnsingedInt32(super.flags);
		byte[] creationTime = ByteUtilities.writeUnsingedInt32(this.creationTime);
		byte[] modificationTime = ByteUtilities.writeUnsingedInt32(this.modificationTime);
		byte[] timeScale = ByteUtilities.writeUnsingedInt32(this.timeScale); 
		byte[] duration = ByteUtilities.writeUnsingedInt32(this.duration);
		byte[] rate = MP4Utilities.writeFixedPoint16_16(this.rate);
		// Volume is 8.8 and fills the top 16 bits, leaving 16 zero bits after it; 1.0 as 0x0100
		// becomes the word 0x01000000.
		byte[] volume = ByteUtilities.writeUnsingedInt32(MP4Utilities.encodeFloat_8_8(this.volume) << 16);
		byte[] nextTrackID = ByteUtilities.writeUnsingedInt32(this.nextTrackID);
		
		// The first 4 is the size word; with a four-byte title and four-byte words, the nine words
		// plus 36 + 24 + 4 + 8 give 108 bytes.
		int size = title.length +
							   flags.length +
							   creationTime.length +
							   modificationTime.length +
							   timeScale.length +
							   duration.length +
							   4 + rate.length +
							   volume.length +
							   36 +						//matrix
							   24 +						//pre_defined
							   4 + 						//nextTrackID
							   8;						//reserved
		
		super.payload = ByteBuffer.allocate(size);
		super.payload.put(ByteUtilities.writeUnsingedInt32(size));
		super.payload.put(title);
		super.payload.put(flags);
		super.payload.put(creationTime);
		super.payload.put(modificationTime);
		super.payload.put(timeScale);
		super.payload.put(duration);
		super.payload.put(rate);
		super.payload.put(volume);
		// These 8 zero bytes sit between the volume word and the matrix; the size sum counts them
		// as the trailing 8.
		for (int i = 0; i < 8; i++) { super.payload.put((byte) 0); }		//reserved
		// The entries of the last column (u, v, w) are 2.30 and the rest are 16.16, so the identity
		// writes 1 as 0x00010000 and as 0x40000000.
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[0]));
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[1]));
		super.payload.put(MP4Utilities.writeFixedPoint02_30(this.matrix[2]));
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[3]));
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[4]));
		super.payload.put(MP4Utilities.writeFixedPoint02_30(this.matrix[5]));
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[6]));
		super.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[7]));
		super.payload.put(MP4Utilities.writeFixedPoint02_30(this.matrix[8]));
		for (int i = 0; i < 24; i++) { super.payload.put((byte) 0); }	//pre_defined
		super.payload.put(nextTrackID);
		
		return super.payload.array();
	}
	
	/*getters*/
	public final long getCreationTime() {
		return this.creationTime;
	}
	
	public final long getModificationTime() {
		return this.modificationTime;
	}
	
	public final int getTimeScale() {
		return this.timeScale;
	}
	
	public final int getDuration() {
		return this.duration;
	}
	
	public final double getRate() {
		return this.rate;
	}
	
	public final double getVolume() {
		return this.volume;
	}
	
	public final int getNextTrackID() {
		return this.nextTrackID;
	}
	
	public final double[] getMatrix() {
		return this.matrix;
	}
}
