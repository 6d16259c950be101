/*
 * Drives RTMPMessageDecoder directly through a header that holds only a message type, and pairs
 * two Draft_RTMP instances in opposite roles so that one encodes what the other decodes. The first
 * test covers AMF0 data and bodies the decoder does not recognise. The second chunks a long
 * message with an extended timestamp and decodes it together with an AMF3 command from one buffer.
 * The third feeds the server handshake to the client in three slices.
 */
package com.nordara.sockets.protocols.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF3Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.util.ByteBufferUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A well-framed message always decodes, with its body kept as the payload; what one draft sends,
 * another reads back, the handshake too.
 */
class RTMPMessageDecoderTest {

	@Test
	void wellFramedMessagesAlwaysDecode() {
		// an ECMA array decodes as an Amf0Object with Double numbers; the switch to AMF3 ends the values
		ByteBuffer data = ByteBuffer.allocate(100);
		AMF0.encode(data, List.of("onMetaData", new HashMap<>(Map.of("width", 640)), List.of(true)));
		data.put((byte) 0x11).put((byte) 0x01).flip();
		RTMPDataAMF0Frame metadata = (RTMPDataAMF0Frame) decode(RTMPFrameType.DATA_AMF0, data);
		// 640 goes in as an Integer and comes back as 640.0.
		assertEquals(List.of("onMetaData", Map.of("width", 640.0), List.of(true)), metadata.getObject());
		assertTrue(metadata.getObject().get(1) instanceof Amf0Object);

		// a user control event this side does not know, and a body too short for its type
		IRTMPFrame bufferEmpty = decode(RTMPFrameType.USER_CONTROL_MESSAGE, ByteBuffer.wrap(new byte[] { 0, 0x1F, 0, 0, 0, 1 }));
		assertEquals(RTMPFrameType.UNKNOWN, bufferEmpty.getRTMPFrameType());
		// The unknown frame keeps all six body bytes as its payload.
		assertEquals(6, bufferEmpty.getPayloadData().capacity());
		// Set Chunk Size carries a 4-byte size, so a 2-byte body is too short.
		assertEquals(RTMPFrameType.UNKNOWN, decode(RTMPFrameType.SET_CHUNK_SIZE, ByteBuffer.wrap(new byte[2])).getRTMPFrameType());
	}

	@Test
	void sentFramesDecodeAsTheyWereBuilt() throws Exception {
		Draft_RTMP sender = draft(Role.SERVER), receiver = draft(Role.CLIENT);

		// a 4000-byte data message relayed as its body, in 128-byte chunks, about 5.5 hours in
		ByteBuffer body = ByteBuffer.allocate(4000);
		// Encodes to exactly 4000 bytes. The marker, 2-byte length and 10 characters of onTextData
		// make 13, and the marker, 2-byte length and 3984 characters make 3987.
		AMF0.encode(body, List.of("onTextData", "x".repeat(3984)));
		RTMPDataAMF0Frame data = new RTMPDataAMF0Frame(new RTMPHeader(), body);
		// 20,000,000 ms is above 0xFFFFFF, the largest 3-byte timestamp, so it must go in the
		// 4-byte extended field.
		data.setTimestamp(20_000_000);
		ByteBuffer sent = sender.createBinaryFrame(data);
		// the second chunk's one-byte header repeats the extended timestamp
		assertEquals((byte) 0xC2, sent.get(16 + 128));
		assertEquals(20_000_000, sent.getInt(16 + 128 + 1));

		ByteBuffer command = sender.createBinaryFrame(new RTMPCommandAMF3Frame(List.of("play", 0.0, "t1")));
		// Both messages arrive as one buffer, so the receiver has to split them at the message
		// boundary.
		List<IFramedata> frames = receiver.translateFrame(ByteBufferUtils.join(sent, command));
		assertEquals(List.of("onTextData", "x".repeat(3984)), ((RTMPDataAMF0Frame) frames.get(0)).getObject());
		assertEquals(List.of("play", 0.0, "t1"), ((RTMPCommandAMF3Frame) frames.get(1)).getCommand());
	}

	@Test
	void serverHandshakeReadInPartsIsVerified() throws Exception {
		Draft_RTMP client = draft(Role.CLIENT), server = draft(Role.SERVER);
		server.verifyClientHandShake(client.createC0C1Messages());
		// S0, S1 and S2 together are 1 + 1536 + 1536 = 3073 bytes.
		byte[] s0s1s2 = server.createS0S1S2Messages().array();

		// the first part ends inside S1, the second inside S2
		assertThrows(IncompleteHandshakeException.class, () -> client.verifyServerHandShake(ByteBuffer.wrap(s0s1s2, 0, 700)));
		assertThrows(IncompleteHandshakeException.class, () -> client.verifyServerHandShake(ByteBuffer.wrap(s0s1s2, 700, 1600)));
		client.verifyServerHandShake(ByteBuffer.wrap(s0s1s2, 2300, 773));
		// The server checks a C2 built only after the client has verified the server's messages.
		server.checkC2Message(client.createC2Message());
	}

	private static Draft_RTMP draft(Role role) {
		Draft_RTMP draft = new Draft_RTMP();
		draft.setRole(role);
		return draft;
	}

	private static IRTMPFrame decode(RTMPFrameType type, ByteBuffer payload) {
		// Only the message type is set; the rest of the header keeps its defaults.
		RTMPHeader header = new RTMPHeader();
		header.setMessageType(type);
		return RTMPMessageDecoder.decode(header, payload);
	}
}
