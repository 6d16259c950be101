/*
 * Turns a raw HTTP request header into a request type and a bare target. The constructor splits
 * the header into lines. The first line yields the method and the path through parseFirstLine, and
 * each later line is passed to parseHeader.
 */
package com.nordara.sockets.util;

import com.nordara.utilities.requests.http.HTTPRequestType;

public class HTTPRequestMapper {
	private String url;
	private HTTPRequestType requestType;

	public HTTPRequestMapper(String requestHeader) {
		String[] lines = requestHeader.split("[\\r\\n]+");

		if (lines.length > 0) {
			url = parseFirstLine(lines[0]);

			// For "GET /live/stream HTTP/1.1", parseFirstLine returns "/live/stream", which
			// becomes "live/stream" here.
			url = (url.indexOf("/") == 0) ? url.substring(1, url.length())
					: url;

			// remove all after port number
			url = (url.indexOf(":") > 0) ? url.substring(0, url.indexOf(":"))
					: url;

			for (int i = 1; i < lines.length; i++) {
				parseHeader(lines[i]);
			}

		} else {
			// Reached when the header holds only line breaks, because split then drops every empty
			// piece; url stays null in that case.
			requestType = HTTPRequestType.UNKOWN;
		}

	}

	private String parseFirstLine(String firstLine) {
		int urlStartPos = 0;
		int urlEndPos = 0;

		if (firstLine.indexOf("HTTP/1.") > 0) {
			// The minus one drops the space before the version token, so for "GET /a HTTP/1.1" the
			// end is 6 and substring(4, 6) gives "/a".
			urlEndPos = firstLine.indexOf("HTTP/") - 1;

			if (firstLine.indexOf("GET") == 0) {
				requestType = HTTPRequestType.GET;
				urlStartPos = 4;
			} else if (firstLine.indexOf("POST") == 0) {
				requestType = HTTPRequestType.POST;
				urlStartPos = 5;
			} else if (firstLine.indexOf("PUT") == 0) {
				requestType = HTTPRequestType.PUT;
				urlStartPos = 4;
			} else if (firstLine.indexOf("DELETE") == 0) {
				requestType = HTTPRequestType.DELETE;
				urlStartPos = 7;
			} else {
				requestType = HTTPRequestType.UNKOWN;
			}
		} else {
			requestType = HTTPRequestType.UNKOWN;
		}

		// With no "HTTP/1." after position 0 both positions stay 0 and an empty string comes back;
		// an unknown method keeps start 0, so the whole line up to the version token is returned.
		return firstLine.substring(urlStartPos, urlEndPos);
	}

	public void parseHeader(String header) {
		int colonPos = header.indexOf(":");
		if (colonPos > 0) {
			String parameterName = header.substring(0, colonPos).toLowerCase();
			String value = header.substring(colonPos + 1).trim();
		}
	}

	public HTTPRequestType getRequestType() {
		return requestType;
	}
}
