/*
 * Splits an RTMP address with no stream part, which gives an empty stream name and keeps the port
 * as text.
 */
package com.nordara.storm.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RTMPURLStripperTest {

	@Test
	void anAddressWithNoStreamPartGivesTheApplication() {
		assertEquals(Map.of("protocol", "rtmp", "hostname", "host", "port", "1936", "applicationName", "live", "streamName", ""),
				RTMPURLStripper.strip("rtmp://host:1936/live"));
	}
}
