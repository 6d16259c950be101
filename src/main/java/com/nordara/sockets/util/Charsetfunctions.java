/*
 * Encodes text to UTF-8 bytes by delegating to UTF8Utilities.convertToByte.
 */
package com.nordara.sockets.util;

import com.nordara.utilities.bytes.UTF8Utilities;

public class Charsetfunctions {

    public static byte[] utf8Bytes(String text) {
        return UTF8Utilities.convertToByte(text);
    }
}
