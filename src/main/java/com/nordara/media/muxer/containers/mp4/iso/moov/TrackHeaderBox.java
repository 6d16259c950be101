/*
 * Serializes a track header box: the constructors fix every field once, and build() turns them
 * into one buffer. The two timestamps are stored already passed through MP4Utilities.encodeDate
 * against START_DATE. build() first converts the variable parts to bytes so it can sum their
 * lengths. It then allocates exactly that much and writes the size word, title, flag word and
 * fields in a fixed order, with zero padding words and nine matrix entries.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class TrackHeaderBox extends AbstractBox
{
	/**
	 * Single-bit values 1, 2 and 4 that can be combined with | to form the flags argument, which
	 * build() writes as one 32-bit word.
	 */
	public static final int TRACK_ENABLED = 0x0001;
	public static final int TRACK_IN_MOVIE = 0x0002;
	public static final int TRACK_IN_PREVIEW = 0x0004;
	
	// 1904-01-01, the MP4 time origin, in Unix milliseconds
	public static final long START_DATE = -2082844800000l;
	
	/**
	 * Holds the value returned by encodeDate, not the raw milliseconds given to the constructor,
	 * so getCreationTime returns the encoded form; modificationTime works the same way.
	 */
	private final long creationTime;
	private final long modificationTime;
	private final int duration;
	
	private final int width;
	private final int height;
	/**
	 * build() packs this into one word with layer: layer goes in the upper 16 bits and this value
	 * in the lower 16, so it must fit in 16 unsigned bits or its high bits land in layer's half.
	 */
	private final int alternateGroup;
	private final int layer;
	private final double volume;
	
	/**
	 * One array shared by every box made with the short constructor and handed out by getMatrix,
	 * so writing into it changes the matrix of all those boxes.
	 */
	private static final double[] DEFAULT_MOVIE_MATRIX = { 1, 0, 0, 0, 1, 0, 0, 0, 0x4000 };
	private final double[] matrix;
	private final int trackID;
	
	/**
	 * Constructor for Video with/height
	 * 
	 * @param flags
	 * @param trackID
	 * @param duration
	 * @param width
	 * @param height
	 */
	public TrackHeaderBox(int flags, int trackID, int duration, int width, int height)
	{
		super("tkhd",0,0);
		
		this.flags = flags;
		this.trackID = trackID;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.volume = 1.0;
		this.alternateGroup = 0;
		this.layer = 0;
		this.matrix = TrackHeaderBox.DEFAULT_MOVIE_MATRIX;
		
		// Both times encode the origin itself against the origin, so this constructor uses no
		// wall-clock time.
		this.creationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(START_DATE, START_DATE);
	}
	
	/**
	 * Constructor
	 * 
	 * @param flags
	 * @param trackID
	 * @param duration
	 * @param width
	 * @param height
	 * @param volume
	 * @param alternateGroup
	 * @param layer
	 * @param matrix
	 * @param creationTime
	 * @param modificationTime
	 */
	public TrackHeaderBox(int flags, int trackID, int duration, int width, int height, double volume, int alternateGroup, int layer, double[] matrix, long creationTime, long modificationTime)
	{
		super("tkhd",0,0);
		
		this.flags = flags;
		this.trackID = trackID;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.volume = volume;
		this.alternateGroup = alternateGroup;
		this.layer = layer;
		// Kept by reference; build() reads indices 0 to 8, so the array needs at least nine
		// entries, and later changes by the caller show up in the output.
		this.matrix = matrix;
		
		this.creationTime = MP4Utilities.encodeDate(creationTime, START_DATE);
		this.modificationTime = MP4Utilities.encodeDate(modificationTime, START_DATE);
	}
	
	@Override
	public final byte[] build()
	{
		final byte[] titleSequence = MP4Utilities.writeString(this.title);
		
		final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(this.flags);
		final byte[] creationTimeBlock = ByteUtilities.writeUnsingedInt32(this.creationTime);
		final byte[] modificationTimeBlock = ByteUtilities.writeUnsingedInt32(this.modificationTime);
		
		final byte[] trackIDBlock = ByteUtilities.writeUnsingedInt32(this.trackID);
		
		final byte[] durationBlock = ByteUtilities.writeUnsingedInt32(this.duration);
		
		final byte[] layerGroupBlock = ByteUtilities.writeUnsingedInt32((this.layer << 16) | this.alternateGroup);
		// The encoded 8.8 volume takes the upper 16 bits and the lower 16 stay zero, filling a
		// full 32-bit word.
		final byte[] volumeBlock = ByteUtilities.writeUnsingedInt32(MP4Utilities.encodeFloat_8_8(this.volume) << 16);
		
		final byte[] widthBlock = MP4Utilities.writeFixedPoint16_16(this.width);
		final byte[] heightBlock = MP4Utilities.writeFixedPoint16_16(this.height);
		
		// The constants count fixed words at 4 bytes each: 4 for the reserved word after the track
		// id, 8 for the two reserved words after the duration, 36 for the nine matrix entries, and
		// the final 4 for the size word written first. The buffer is only filled exactly if every
		// helper returns the lengths these assume.
		int payloadLength = titleSequence.length
				+ flagBlock.length
				+ creationTimeBlock.length
				+ modificationTimeBlock.length
				+ trackIDBlock.length
				+ 4
				+ durationBlock.length
				+ 8
				+ layerGroupBlock.length
				+ volumeBlock.length
				+ 36
				+ widthBlock.length
				+ heightBlock.length + 4;
		
		this.payload = ByteBuffer.allocate(payloadLength);
		
		// box size
		this.payload.put(ByteUtilities.writeUnsingedInt32(payloadLength));
		
		// box title
		this.payload.put(titleSequence);
		
		// box flags
		this.payload.put(flagBlock);
		
		// creation time
		this.payload.put(creationTimeBlock);
		
		// modification time
		this.payload.put(modificationTimeBlock);
		
		// track id
		this.payload.put(trackIDBlock);
		
		// reserved (0)
		this.payload.put(ByteUtilities.writeUnsingedInt32(0));
		
		// duration
		this.payload.put(durationBlock);

		// reserved (0)
		this.payload.put(ByteUtilities.writeUnsingedInt32(0));
		
		// reserved (0)
		this.payload.put(ByteUtilities.writeUnsingedInt32(0));
		
		// layer
		this.payload.put(layerGroupBlock);

		// volume
		this.payload.put(volumeBlock);
		
		// matrix structure ( transformation)
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[0]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[1]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[2]));
		
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[3]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[4]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[5]));
		
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[6]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[7]));
		this.payload.put(MP4Utilities.writeFixedPoint16_16(this.matrix[8]));
		
		// width (16.16)
		this.payload.put(widthBlock);
		
		// height (16.16)
		this.payload.put(heightBlock);
		
		// The returned array is the buffer's whole backing array, whose length is the summed
		// payloadLength.
		return this.payload.array();
	}

	/**
	 * @return the creationTime
	 */
	public final long getCreationTime() { return this.creationTime; }

	/**
	 * @return the modificationTime
	 */
	public final long getModificationTime() { return this.modificationTime; }

	/**
	 * @return the duration
	 */
	public final int getDuration() { return this.duration; }

	/**
	 * @return the volume (8.8 decimal)
	 */
	public final double getVolume() { return this.volume; }

	/**
	 * @return the trackID
	 */
	public final int getTrackID() { return this.trackID; }

	/**
	 * @return the matrix
	 */
	public final double[] getMatrix() { return this.matrix; }
}
