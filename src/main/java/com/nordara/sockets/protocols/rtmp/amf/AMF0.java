/*
 * Converts Java values to AMF0 bytes and back, recursively. encode and decode walk a list of
 * top-level values, while encodeValue and decodeValue dispatch on the value's class or its marker
 * byte and call themselves for properties and elements. Objects, ECMA arrays and typed objects
 * share readObject, which reads name/value pairs until an empty name followed by OBJECT_END.
 * Decoding stops silently at the first bad marker or truncated value; encoding throws for a class
 * it has no marker for. Both directions start at the buffer's position and advance it.
 */
package com.nordara.sockets.protocols.rtmp.amf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action Message Format 0, the encoding of RTMP command and data messages. Numbers decode as
 * Double; objects, ECMA arrays and typed objects decode as Amf0Object.
 */
public class AMF0 {

    /**
     * One marker byte precedes every value; a marker not listed here makes decodeValue throw,
     * which ends decode's list.
     */
    private static final byte NUMBER = 0x00;
    private static final byte BOOLEAN = 0x01;
    private static final byte STRING = 0x02;
    private static final byte OBJECT = 0x03;
    private static final byte NULL = 0x05;
    private static final byte UNDEFINED = 0x06;
    private static final byte ECMA_ARRAY = 0x08;
    private static final byte OBJECT_END = 0x09;
    private static final byte STRICT_ARRAY = 0x0A;
    private static final byte DATE = 0x0B;
    private static final byte LONG_STRING = 0x0C;
    private static final byte TYPED_OBJECT = 0x10;

    /**
     * Writes each value at the buffer's position.
     */
    public static void encode(ByteBuffer buffer, List<Object> values) {
        // The caller sizes the buffer; running out of room throws BufferOverflowException with the
        // earlier values already written.
        for (Object value : values) {
            encodeValue(buffer, value);
        }
    }

    /**
     * Reads values up to the end of the buffer. A marker it does not know (such as the switch to
     * AMF3) or a value cut short ends the list there.
     */
    public static List<Object> decode(ByteBuffer buffer) {
        List<Object> values = new ArrayList<>();
        // NegativeArraySizeException comes from a LONG_STRING length of 0x80000000 or more, which
        // reads as a negative int and reaches new byte[] in readString.
        try {
            while (buffer.hasRemaining()) {
                // The marker is read first; a buffer ending right after it throws in decodeValue,
                // and that marker's value is simply missing from the list.
                values.add(decodeValue(buffer, buffer.get()));
            }
        } catch (IllegalArgumentException | BufferUnderflowException | NegativeArraySizeException e) {
            // keep what was decoded before the unknown or short value
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void encodeValue(ByteBuffer buffer, Object value) {
        if (value == null) {
            buffer.put(NULL);
        } else if (value instanceof Boolean) {
            buffer.put(BOOLEAN).put((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof Number) {
            // Every Number, Integer and Long included, goes out as a double; longs above 2^53 lose
            // precision, e.g. 2^53+1 is written as 2^53.
            buffer.put(NUMBER).putDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
            // Over 65535 bytes the length no longer fits STRING's 2-byte prefix, so LONG_STRING
            // with a 4-byte length is used; the check counts UTF-8 bytes, not chars.
            if (text.length > 0xFFFF) {
                buffer.put(LONG_STRING).putInt(text.length).put(text);
            } else {
                buffer.put(STRING);
                putName(buffer, text);
            }
        } else if (value instanceof Map) {
            // An Amf0Object is written as OBJECT; any other Map becomes an ECMA_ARRAY with its
            // size. Keys must be Strings, or getKey() in the loop throws ClassCastException. Both
            // end with two zero bytes and OBJECT_END, the terminator readObject looks for.
            if (value instanceof Amf0Object) {
                buffer.put(OBJECT);
            } else {
                buffer.put(ECMA_ARRAY).putInt(((Map<?, ?>) value).size());
            }
            for (Map.Entry<String, Object> property : ((Map<String, Object>) value).entrySet()) {
                putName(buffer, property.getKey().getBytes(StandardCharsets.UTF_8));
                encodeValue(buffer, property.getValue());
            }
            buffer.putShort((short) 0).put(OBJECT_END);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            // The count prefix tells decodeValue exactly how many elements to read; strict arrays
            // have no end marker.
            buffer.put(STRICT_ARRAY).putInt(list.size());
            encode(buffer, list);
        } else {
            throw new IllegalArgumentException("No AMF0 type for " + value.getClass().getName());
        }
    }

    /**
     * The short cast keeps only the low 16 bits of the length, so the prefix matches the bytes
     * only for lengths up to 65535.
     */
    private static void putName(ByteBuffer buffer, byte[] name) {
        buffer.putShort((short) name.length).put(name);
    }

    private static Object decodeValue(ByteBuffer buffer, byte marker) {
        switch (marker) {
            case NUMBER:
                return buffer.getDouble();
            case BOOLEAN:
                return buffer.get() != 0;
            case STRING:
                // The & 0xFFFF reads the length unsigned, so bytes FF FF give 65535, not -1.
                return readString(buffer, buffer.getShort() & 0xFFFF);
            case LONG_STRING:
                return readString(buffer, buffer.getInt());
            case NULL:
            case UNDEFINED:
                return null;
            case DATE:
                // A date comes back as a bare double, which looks the same as a NUMBER. The 2-byte
                // time zone is still consumed, so the next value starts on the right byte.
                double time = buffer.getDouble();
                buffer.getShort(); // time zone, unused
                return time;
            case TYPED_OBJECT:
                // The class name is read only to move past it; the result is a plain Amf0Object.
                readString(buffer, buffer.getShort() & 0xFFFF); // class name
                return readObject(buffer);
            case ECMA_ARRAY:
                buffer.getInt(); // count; the properties end with an end marker as well
                return readObject(buffer);
            case OBJECT:
                return readObject(buffer);
            case STRICT_ARRAY:
                // A negative count yields an empty list. A huge count does not preallocate; the
                // loop ends with BufferUnderflowException when the bytes run out, and decode
                // catches it.
                int count = buffer.getInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(decodeValue(buffer, buffer.get()));
                }
                return list;
            default:
                throw new IllegalArgumentException("Unknown AMF0 marker: " + marker);
        }
    }

    private static Amf0Object readObject(ByteBuffer buffer) {
        Amf0Object object = new Amf0Object();
        while (true) {
            // Each property is a 2-byte-length name followed by a marked value. The loop ends only
            // on an empty name with OBJECT_END, or by an exception at the end of the buffer.
            String name = readString(buffer, buffer.getShort() & 0xFFFF);
            byte marker = buffer.get();
            // An empty name followed by any other marker is kept as a property named "".
            if (name.isEmpty() && marker == OBJECT_END) {
                return object;
            }
            object.addProperty(name, decodeValue(buffer, marker));
        }
    }

    private static String readString(ByteBuffer buffer, int length) {
        byte[] text = new byte[length];
        // When fewer than length bytes remain, bulk get throws BufferUnderflowException and
        // consumes none of them.
        buffer.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
