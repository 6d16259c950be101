/*
 * Builds a full HTTP/1.1 response in one ByteBuffer. The buffer holds a status line, Content-Type,
 * a Content-Length counted in body bytes, any extra fields, a blank line, and then the body. The
 * public methods differ only in body and extra fields and both go through the private
 * createPacket. The buffer comes back flipped and ready to write.
 */
package com.nordara.sockets.protocols.http.builders;

import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Whole HTTP responses with a Content-Length, so the connection can stay open for the next
 * request.
 */
public class HTTPResponseBuilder {

    public static ByteBuffer createPacket(String content, int status, HTTPContentType contentType) {
        // The body is encoded as UTF-8 before its length is taken, so "é" counts as 2 bytes in
        // Content-Length.
        return createPacket(content.getBytes(StandardCharsets.UTF_8), status, contentType, "");
    }

    /**
     * 401 asking the browser for Basic credentials.
     */
    public static ByteBuffer createAuthPacket() {
        byte[] content = "<h1>Unauthorized: 401</h1>".getBytes(StandardCharsets.UTF_8);
        // The extra field line must end with its own CRLF, since createPacket inserts it as is,
        // just before the blank line.
        return createPacket(content, 401, HTTPContentType.TEXT_HTML, "WWW-Authenticate: Basic realm=\"Control Panel\", charset=\"UTF-8\"\r\n");
    }

    private static ByteBuffer createPacket(byte[] content, int status, HTTPContentType contentType, String extraFields) {
        String head = "HTTP/1.1 " + status + " " + getReasonPhrase(status) + "\r\n"
                + "Content-Type: " + getMimeType(contentType) + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + extraFields
                + "\r\n";
        // The head is encoded as ISO-8859-1, one byte per character; the body bytes are appended
        // unchanged after it.
        byte[] headBytes = head.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer packet = ByteBuffer.allocate(headBytes.length + content.length);
        packet.put(headBytes).put(content).flip();
        return packet;
    }

    /**
     * Statuses without a case get a generic phrase: 500 and above, e.g. 502, read "Internal Server
     * Error", and the rest read "Bad Request".
     */
    private static String getReasonPhrase(int status) {
        switch (status) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 503: return "Service Unavailable";
            default: return status >= 500 ? "Internal Server Error" : "Bad Request";
        }
    }

    /**
     * HTML is the default for any type without a case; the text types state UTF-8 to match the
     * encoded body.
     */
    private static String getMimeType(HTTPContentType contentType) {
        switch (contentType) {
            case TEXT_PLAIN: return "text/plain; charset=utf-8";
            case VIDEO_MP4: return "video/mp4";
            case APPLICATION: return "application/octet-stream";
            default: return "text/html; charset=utf-8";
        }
    }
}
