/*
 * Holds AMF0 object properties; AMF0 encodes an instance as OBJECT, keeping the first-insertion
 * order.
 */
package com.nordara.sockets.protocols.rtmp.amf;

import java.util.LinkedHashMap;

/**
 * An AMF0 object: named properties, kept in the order they are sent.
 */
public class Amf0Object extends LinkedHashMap<String, Object> {

    /**
     * A repeated name replaces the value but keeps its first position.
     */
    public void addProperty(String name, Object value) {
        put(name, value);
    }
}
