package com.nordara.storm.server.sockets.rtmp.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.sockets.protocols.rtmp.amf.AMF0;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The play-start status as a client decodes it. */
class RTMPPlaybackBuilderTest {

	@Test
	void playStartCarriesItsTimecodeOffsetAsANumber() {
		ByteBuffer data = ByteBuffer.allocate(1000);
		AMF0.encode(data, ((RTMPCommandAMF0Frame) RTMPPlaybackBuilder.createPlayOnStatusStart("t1", 5, 1, 1)).getCommand());
		data.flip();
		assertEquals(5000.0, ((Map<?, ?>) AMF0.decode(data).get(3)).get("timecodeOffset"));
	}
}
