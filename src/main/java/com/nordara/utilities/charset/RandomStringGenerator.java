/*
 * Builds random alphanumeric strings from one shared SecureRandom, and cuts timestamps through
 * StringUtilities.
 */
package com.nordara.utilities.charset;

import com.nordara.utilities.StringUtilities;

import java.security.SecureRandom;

public class RandomStringGenerator {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One SecureRandom is shared by all callers; SecureRandom is thread-safe.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * length random letters and digits.
     */
    public static String generateString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each of the 62 characters with equal chance.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * The first length digits of the current time in milliseconds; 10 gives the Unix time in
     * seconds.
     */
    public static String getCutTimestamp(int length) {
        return StringUtilities.cutToSize(String.valueOf(System.currentTimeMillis()), length);
    }
}
