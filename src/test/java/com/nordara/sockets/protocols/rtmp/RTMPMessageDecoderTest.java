package com.nordara.sockets.protocols.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A well-framed message always decodes, with its body kept as the payload. */
class RTMPMessageDecoderTest {

	@Test
	void wellFramedMessagesAlwaysDecode() {
		// an ECMA array decodes as an Amf0Object with Double numbers; the switch to AMF3 ends the values
		ByteBuffer data = ByteBuffer.allocate(100);
		AMF0.encode(data, List.of("onMetaData", new HashMap<>(Map.of("width", 640)), List.of(true)));
		data.put((byte) 0x11).put((byte) 0x01).flip();
		RTMPDataAMF0Frame metadata = (RTMPDataAMF0Frame) decode(RTMPFrameType.DATA_AMF0, data);
		assertEquals(List.of("onMetaData", Map.of("width", 640.0), List.of(true)), metadata.getObject());
		assertTrue(metadata.getObject().get(1) instanceof Amf0Object);

		// a user control event this side does not know, and a body too short for its type
		IRTMPFrame bufferEmpty = decode(RTMPFrameType.USER_CONTROL_MESSAGE, ByteBuffer.wrap(new byte[] { 0, 0x1F, 0, 0, 0, 1 }));
		assertEquals(RTMPFrameType.UNKNOWN, bufferEmpty.getRTMPFrameType());
		assertEquals(6, bufferEmpty.getPayloadData().capacity());
		assertEquals(RTMPFrameType.UNKNOWN, decode(RTMPFrameType.SET_CHUNK_SIZE, ByteBuffer.wrap(new byte[2])).getRTMPFrameType());
	}

	private static IRTMPFrame decode(RTMPFrameType type, ByteBuffer payload) {
		RTMPHeader header = new RTMPHeader();
		header.setMessageType(type);
		return RTMPMessageDecoder.decode(header, payload);
	}
}
