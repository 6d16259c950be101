/*
 * Converts the current epoch milliseconds through TimeConverter.unixTimeToShortDate.
 */
package com.nordara.utilities.time;

public class TimeFormatter {
    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentFormattedTime() {
        return TimeConverter.unixTimeToShortDate(System.currentTimeMillis());
    }
}
