/*
 * Static string formatters for zero-padding integers, fixed three-decimal number text and
 * truncation with optional trailing dots.
 */
package com.nordara.utilities;

import java.text.DecimalFormat;

public class StringUtilities {

    public static String addLeadingZero(int number, int length) {
        String s = String.valueOf(number);
        // The padding comes from formatting 0 with width N, the number of missing digits: 7 with
        // length 3 formats "%02d%s" into "00" + "7" = "007".
        return s.length() >= length ? s : String.format("%0" + (length - s.length()) + "d%s", 0, s);
    }

    public static String addLeadingZero(int number) {
        return addLeadingZero(number, 2);
    }

    public static String formatTime(double value) {
        // Always at least one integer digit and exactly three decimals: 1.5 becomes "1.500".
        DecimalFormat df = new DecimalFormat("####0.000");
        return df.format(value);
    }

    public static String cutToSize(String originalString, int maxLength) {
        return cutToSizeWidthDots(originalString, maxLength, false);
    }

    /**
     * The dots are added after cutting, so the result can be maxLength + 3 characters long:
     * "abcdef", 3, true gives "abc...". Strings no longer than maxLength come back unchanged.
     */
    public static String cutToSizeWidthDots(String originalString, int maxLength, boolean addDots) {
        String temp = originalString;
        if(temp.length()>maxLength)
        {
            temp = temp.substring(0, maxLength);
            if(addDots)
                temp += "...";
            return temp;
        }
        return temp;
    }

}
