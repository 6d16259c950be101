/*
 * Fills a new array of length bytes from the calling thread's ThreadLocalRandom; a negative length
 * throws NegativeArraySizeException.
 */
package com.nordara.sockets.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomByteGenerator {

    public static byte[] generateRandomData(int length) {
        byte[] data = new byte[length];
        ThreadLocalRandom.current().nextBytes(data);
        return data;
    }
}
