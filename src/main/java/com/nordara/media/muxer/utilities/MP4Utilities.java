package com.nordara.media.muxer.utilities;

import java.nio.charset.StandardCharsets;

public class MP4Utilities {

  /**
   * Converts string into an ASCII byte array
   *
   * @param text String to be written
   * @return byte array of written string
   */
public static byte[] writeString(final String text) {
    // Characters outside ASCII are replaced by the charset's replacement byte.
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * This corresponds to the Mp4 32-bit fixed point 16.16 format.
   *
   * @param number double will be converted into fixed point 16.16 byte array
   */
  public static byte[] writeFixedPoint16_16(final double number) {
    // For example, 1.5 gives 0x00018000, written big-endian as 00 01 80 00. The int cast saturates
    // at 32768 or more.
    final int result = (int) (number * 65536.0);
    final byte[] byteArray = new byte[4];
    byteArray[0] = (byte) ((result & 0xff000000) >> 24);
    byteArray[1] = (byte) ((result & 0x00ff0000) >> 16);
    byteArray[2] = (byte) ((result & 0x0000ff00) >> 8);
    byteArray[3] = (byte) (result & 0x000000ff);
    return byteArray;
  }

  /**
   * This corresponds to the Mp4 32-bit fixed point 2.30 format.
   *
   * @param number double will be converted into fixed point 2.30 byte array
   */
  public static byte[] writeFixedPoint02_30(final double number) {
    // For example, 1.0 gives 0x40000000. The usable range is -2 up to just under 2; beyond that
    // the cast saturates.
    final int result = (int) (number * 1073741824.0);
    final byte[] byteArray = new byte[4];
    byteArray[0] = (byte) ((result & 0xff000000) >> 24);
    byteArray[1] = (byte) ((result & 0x00ff0000) >> 16);
    byteArray[2] = (byte) ((result & 0x0000ff00) >> 8);
    byteArray[3] = (byte) (result & 0x000000ff);
    return byteArray;
  }

  /**
   * This corresponds to the Mp4 16-bit fixed point 8.8 format.
   *
   * @param number double will be converted into fixed point 8.8 byte array
   */
  public static byte[] writeFixedPoint8_8(final double number) {
    // Only the last two bytes are set and the first two stay zero. For example, 1.0 gives 00 00 01
    // 00.
    final short result = (short) (number * 256);
    final byte[] byteArray = new byte[4];
    byteArray[2] = (byte) ((result & 0xff00) >> 8);
    byteArray[3] = (byte) (result & 0x00ff);
    return byteArray;
  }

  /**
   * This corresponds to the Mp4 16-bit fixed point 8.8 format.
   *
   * @param number double will be converted into fixed point 8.8
   */
  public static byte[] writeFixedPoint88(final double number) {
    // Two-byte form. For example, 0.5 gives 00 80.
    final short result = (short) (number * 256);
    final byte[] byteArray = new byte[2];
    byteArray[0] = (byte) ((result & 0xff00) >> 8);
    byteArray[1] = (byte) (result & 0x00ff);
    return byteArray;
  }

  /**
   * This corresponds to the Mp4 32-bit char format.
   *
   * @param str up to four characters that will be converted to a byte array.
   */
  public static byte[] decodeInt32(final String str) {
    final byte[] byteArray = new byte[4];
    if (str != null) {
      for (int i = 0; i < Math.min(4, str.length()); i++) {
        // Each char keeps only its low byte. Shorter strings leave trailing zeros, and null gives
        // four zero bytes.
        byteArray[i] = (byte) str.charAt(i);
      }
    }

    return byteArray;
  }

  /**
   * Encodes the integer part of the value shifted into the upper byte.
   *
   * @param value double whose integer part will be encoded
   */
  public static int encodeFloat_8_8(final double value) {

    // byteValue truncates toward zero and wraps to a signed byte. For example, 1.7 becomes 1,
    // giving 256, and 300 wraps to 44.
    final int intPart = (int) Double.valueOf(value).byteValue();
    return intPart * 256;
  }

  /* encodes the integer part of the value shifted by 16 bits */
  public static int encodeFloat_2_30(final double value) {
    // Same byte truncation shifted by 16 bits. For example, 1.0 gives 65536.
    final int intPart = (int) Double.valueOf(value).byteValue();
    return intPart * 65536;
  }

  public static int encodeDate(final long date, final long defaultStartDate) {
    final long dif = date - defaultStartDate;
    // Millisecond difference becomes whole seconds. For example, 5500 ms gives 5. Results outside
    // int range wrap.
    return (int) (dif / 1000);
  }

}
