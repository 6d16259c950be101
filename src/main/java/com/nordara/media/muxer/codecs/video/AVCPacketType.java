package com.nordara.media.muxer.codecs.video;

/**
 * Ordinals match the noted values 0x00 to 0x02, so UNKNOWN must stay after END_OF_SEQUENCE.
 */
public enum AVCPacketType {
	SEQUENCE_HEADER, // 0x00
	NALU, // 0x01
	END_OF_SEQUENCE, // 0x02
	UNKNOWN
}
