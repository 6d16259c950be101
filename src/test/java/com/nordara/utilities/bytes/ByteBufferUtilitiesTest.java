/*
 * Checks that a transfer reports how many bytes it moved and leaves the rest of the source unread.
 * It also checks that reading a stream to its end joins parts that arrive separately.
 */
package com.nordara.utilities.bytes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteBufferUtilitiesTest {

	@Test
	void noBytesAreLeftBehind() throws Exception {
		// a source larger than the room in the destination keeps its rest readable
		ByteBuffer source = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6 });
		// Only four bytes fit in the destination, so four of the six move and two stay in the
		// source.
		assertEquals(4, ByteBufferUtilities.transferByteBuffer(source, ByteBuffer.allocate(4)));
		assertEquals(2, source.remaining());

		// a stream whose second part has not arrived when the first is read
		SequenceInputStream stream = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new ByteArrayInputStream(new byte[] { 3 }));
		// A single SequenceInputStream read does not cross from the first stream into the second,
		// so a reader that stopped after one read would return only 1 and 2.
		assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), ByteBufferUtilities.readBytesUntilFull(stream));
	}
}
