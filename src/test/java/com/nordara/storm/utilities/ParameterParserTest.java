/*
 * Looks up name=value arguments by name and falls back to a default when a name is missing or its
 * value is not a number.
 */
package com.nordara.storm.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParameterParserTest {

	@Test
	void readsNameValueAndFallsBack() {
		String[] args = { "rtmpSSLPort=1", "rtmpPort=x", "certPath=/a=b" };
		// Only the first equals sign splits the pair, so the value /a=b comes back whole.
		assertEquals("/a=b", ParameterParser.getParameterValue(args, "certPath"));
		assertNull(ParameterParser.getParameterValue(args, "configRootDIR"));
		assertEquals(1, ParameterParser.getParameterValue(args, "rtmpSSLPort", -1));
		// The value x is not a number, so the default is returned.
		assertEquals(-1, ParameterParser.getParameterValue(args, "rtmpPort", -1));
		assertEquals("none", ParameterParser.getParameterValue(args, "serialKey", "none"));
	}
}
