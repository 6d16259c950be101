/*
 * Static helpers that write values most-significant byte first and copy, parse or print byte
 * arrays.
 */
package com.nordara.utilities.bytes;

import java.util.Arrays;

/**
 * Big-endian byte[] writers and small byte[] helpers used by the MP4 boxes and the FLV packets.
 */
public final class ByteUtilities {

   public static byte[] writeUnsingedInt32(long value) {
      // Only the low 32 bits are kept: 0x100000001L gives 00 00 00 01.
      return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
   }

   public static byte[] writeUnsingedInt16(int value) {
      // 0x1234 gives {0x12, 0x34}; bits above 16 are dropped.
      return new byte[] { (byte) (value >>> 8), (byte) value };
   }

   public static byte[] writeUnsingedInt8(int value) {
      return new byte[] { (byte) value };
   }

   public static byte[] wirteUnsignedLong64(long value) {
      byte[] result = new byte[8];
      for (int i = 0; i < 8; i++) {
         // When i is 0 the shift is 56, so the most significant byte comes first.
         result[i] = (byte) (value >>> (56 - 8 * i));
      }
      return result;
   }

   /**
    * Copies bytes [from, to) into a new array.
    */
   public static byte[] copyBytes(byte[] source, int from, int to) {
      return Arrays.copyOfRange(source, from, to);
   }

   /**
    * "0A0b" gives {10, 11}; two hex digits per byte.
    */
   public static byte[] hexStringToByteArray(String hex) {
      // An odd-length string drops its last digit, and a non-hex pair throws
      // NumberFormatException.
      byte[] result = new byte[hex.length() / 2];
      for (int i = 0; i < result.length; i++) {
         result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return result;
   }

   public static void printByteArrayAsHEX(byte[] data) {
      for (byte b : data) {
         // Negative bytes print as their unsigned value, so -1 prints "0xFF". No newline is
         // printed.
         System.out.print(String.format("0x%02X", b) + " ");
      }
   }
}
