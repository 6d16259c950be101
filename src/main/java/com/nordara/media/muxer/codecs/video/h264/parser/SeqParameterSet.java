/*
 * Wraps isoparser's parsed sequence parameter set and keeps only its VUI parameters.
 */
package com.nordara.media.muxer.codecs.video.h264.parser;

import com.googlecode.mp4parser.authoring.tracks.CleanInputStream;
import com.googlecode.mp4parser.h264.model.VUIParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * H.264 sequence parameter set, parsed by isoparser from a NAL unit as it appears in the stream:
 * the NAL header byte is skipped and the emulation-prevention bytes are removed first.
 */
public class SeqParameterSet {

	public final VUIParameters vuiParams;

	private SeqParameterSet(com.googlecode.mp4parser.h264.model.SeqParameterSet parsed) {
		this.vuiParams = parsed.vuiParams;
	}

	public static SeqParameterSet read(byte[] nal) throws IOException {
		// A first byte whose low five bits are 7 is the SPS NAL header and is skipped. Input
		// without a header is read from its start, and an empty array gives an empty stream.
		int offset = (nal.length > 0 && (nal[0] & 0x1F) == 7) ? 1 : 0;
		return new SeqParameterSet(com.googlecode.mp4parser.h264.model.SeqParameterSet
				.read(new CleanInputStream(new ByteArrayInputStream(nal, offset, nal.length - offset))));
	}
}
