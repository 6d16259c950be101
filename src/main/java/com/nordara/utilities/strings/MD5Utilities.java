/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest Base64-encoded, 24
 * characters with padding, rather than as hex.
 */
package com.nordara.utilities.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class MD5Utilities {
    public static String MD5ToString(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] md5 = md.digest(input.getBytes(StandardCharsets.UTF_8));
        
        return Base64.getEncoder().encodeToString(md5);        
    }
}
