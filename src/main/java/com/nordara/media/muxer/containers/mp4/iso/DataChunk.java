package com.nordara.media.muxer.containers.mp4.iso;

import com.nordara.media.muxer.containers.mp4.iso.moof.MediaDataBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentBox;

import java.nio.ByteBuffer;

/**
 * a MP4 {@link DataChunk} pairs a movie fragment box with its media data box.
 */
public class DataChunk {

	private final MovieFragmentBox moof;
	private final MediaDataBox mdat;
	/**
	 * A boxed Boolean, so it holds null when the caller passes null.
	 */
	private final Boolean hasKeyFrame;

	public DataChunk(MovieFragmentBox moof, MediaDataBox mdat, Boolean hasKeyFrame) {
		this.moof = moof;
		this.mdat = mdat;
		this.hasKeyFrame = hasKeyFrame;
	}

	/**
	 * Compile is a method that will build the moof and mdat boxes and compile them into a ByteBuffer
	 */
	public ByteBuffer compile() {
		byte[] moofByte = moof.build();
		byte[] mdatByte = mdat.build();
		ByteBuffer byteBuffer = ByteBuffer.allocate(moofByte.length + mdatByte.length);
		byteBuffer.put(moofByte);
		byteBuffer.put(mdatByte);
		return byteBuffer;
	}

	public MovieFragmentBox getMovieFragmentBox() {
		return this.moof;
	}

	public MediaDataBox getMediaDataBox() {
		return this.mdat;
	}

	public Boolean hasKeyFrame() {
		return this.hasKeyFrame;
	}

}
