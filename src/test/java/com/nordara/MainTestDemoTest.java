/*
 * Runs MainTest.main with System.out swapped for an in-memory stream and checks the printout.
 * After splitting at the lines of equals signs, the first decode printed nothing, the second
 * printed the 1024-byte audio frame from its first bytes to its last, and the trailer shows End: 0
 * / 1043.
 */
package com.nordara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The RTMP demo program: one audio frame encoded as server, decoded as client in two parts. */
class MainTestDemoTest {

	@Test
	void audioFrameArrivesWholeAfterTheSecondPart() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			MainTest.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main does not leave later tests writing into
			// the captured stream.
			System.setOut(out);
		}
		String[] parts = captured.toString().split("=========================================");
		// parts: before, first decode, between, second decode, after
		assertEquals("", parts[1].trim());
		String second = parts[3].trim();
		assertTrue(second.startsWith("RTMPAudioFrame :: size: 1024 | outBound: 10\n0x03 0x02 0x01 0x00"), second);
		assertTrue(second.endsWith("0x00 0x01 0x02 0x03"), second);
		assertTrue(parts[4].contains("End: 0 / 1043"));
	}
}
