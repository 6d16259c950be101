/*
 * Parses a raw DELETE request whose header ends at its colon with no value, and expects DELETE as
 * the request type.
 */
package com.nordara.sockets.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.utilities.requests.http.HTTPRequestType;

import org.junit.jupiter.api.Test;

class HTTPRequestMapperTest {

	@Test
	void deleteRequestWithAnEmptyHeaderIsRead() {
		assertEquals(HTTPRequestType.DELETE, new HTTPRequestMapper("DELETE /live/t1 HTTP/1.1\r\nX-Empty:\r\n\r\n").getRequestType());
	}
}
