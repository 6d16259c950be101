/*
 * Serializes a video media header box holding a graphics mode and a three-part opColor, either
 * given or defaulting to mode 0 and an all-zero color. build() writes the size word, title and
 * flag word, then packs the four 16-bit values into two 32-bit words.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.utilities.MP4Utilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public class VideoMediaHeaderBox extends AbstractBox
{
	private static final int[] DEFAULT_OP_COLOR = { 0,0,0 };
	
	private final int graphicsMode;
	private final int[] opColor;

	/**
	 * Constructor
	 * 
	 * @param flags
	 */
	public VideoMediaHeaderBox(int flags, int graphicsMode, int[] opColor)
	{
		super("vmhd",0,0);
		
		this.flags = flags;
		this.graphicsMode = graphicsMode;
		// Kept by reference; build() reads indices 0 to 2, so the array needs at least three
		// entries.
		this.opColor = opColor;
	}
	
	/**
	 * Constructor
	 * 
	 * @param flags
	 */
	public VideoMediaHeaderBox(int flags)
	{
		super("vmhd",0,0);
		
		this.flags = flags;
		this.graphicsMode = 0;
		this.opColor = VideoMediaHeaderBox.DEFAULT_OP_COLOR;
	}

	@Override
	public final byte[] build()
	{
		final byte[] titleSequence = MP4Utilities.writeString(this.title);
		
		final byte[] flagBlock = ByteUtilities.writeUnsingedInt32(this.flags);
		
		// 8 covers the two packed words and 4 the size word written first.
		int payloadLength = titleSequence.length + flagBlock.length + 8 + 4;
		
		this.payload = ByteBuffer.allocate(payloadLength);
		
		// box size
		this.payload.put(ByteUtilities.writeUnsingedInt32(payloadLength));
		
		// title
		this.payload.put(titleSequence);
		
		// flags
		this.payload.put(flagBlock);
		
		// graphics mode
		this.payload.put(ByteUtilities.writeUnsingedInt32(( this.graphicsMode << 16) | this.opColor[0] ));
		
		// op color
		this.payload.put(ByteUtilities.writeUnsingedInt32(( this.opColor[1] << 16) | this.opColor[2] ));
		
		return this.payload.array();
	}

	/**
	 * @return the graphicsMode
	 */
	public final int getGraphicsMode() { return this.graphicsMode; }

	/**
	 * @return the opColor
	 */
	public final int[] getOpColor() { return this.opColor; }
}
