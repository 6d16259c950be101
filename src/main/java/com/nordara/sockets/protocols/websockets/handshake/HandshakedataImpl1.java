/*
 * Stores HTTP header fields in a case-insensitive TreeMap, so "Upgrade" and "upgrade" find the
 * same field, and keeps the body as raw bytes.
 */
package com.nordara.sockets.protocols.websockets.handshake;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * HTTP header fields (names compared without case) and content of a handshake.
 */
public class HandshakedataImpl1 implements IHandshakeBuilder {

    /**
     * Names iterate in case-insensitive order, not in the order they arrived. Putting a name again
     * in another case replaces the value but keeps the first spelling.
     */
    private final TreeMap<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] content;

    @Override
    public Iterator<String> iterateHttpFields() {
        return fields.keySet().iterator();
    }

    /**
     * The field's value, or "" when the field is absent.
     */
    @Override
    public String getFieldValue(String name) {
        // An empty value and a missing field look the same here; hasFieldValue tells them apart.
        return fields.getOrDefault(name, "");
    }

    @Override
    public boolean hasFieldValue(String name) {
        return fields.containsKey(name);
    }

    @Override
    public byte[] getContent() {
        // Null until setContent is called.
        return content;
    }

    @Override
    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public void put(String name, String value) {
        fields.put(name, value);
    }
}
