/*
 * Collects header fields in the order added and wraps them in a 200 OK head.
 */
package com.nordara.sockets.protocols.http.builders;

import java.nio.charset.StandardCharsets;

/**
 * The head of a "200 OK" HTTP response, built from the fields added in order.
 */
public class ResponseHeaderBuilder {

    private final StringBuilder fields = new StringBuilder();

    public void addHeader(String name, String value) {
        // Each field ends with CRLF; names and values are written in as given.
        fields.append(name).append(": ").append(value).append("\r\n");
    }

    /**
     * Status line, fields and the blank line that ends the head.
     */
    public byte[] getHeader() {
        return ("HTTP/1.1 200 OK\r\n" + fields + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }
}
