/*
 * Parses a request that has an empty header value and a header with no space after its colon, and
 * checks that the Accept value is still found.
 */
package com.nordara.utilities.requests.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTTPRequestRemapperTest {

	@Test
	void headerValuesAreReadWithOrWithoutASpaceAfterTheColon() {
		HTTPRequestRemapper request = new HTTPRequestRemapper("GET /live HTTP/1.1\r\nX-Empty:\r\nAccept:text/html\r\n\r\n");
		assertTrue(request.checkAcceptFormat("text/html"));
	}
}
