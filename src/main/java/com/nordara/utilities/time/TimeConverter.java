/*
 * Turns the gap between two millisecond timestamps into a placeholder-filled string, and formats
 * one millisecond timestamp as a local date-time.
 */
package com.nordara.utilities.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeConverter {
    public static String getTimeDiffInFormat(long firstTimestamp, long secondTimestamp, String format){
        long timeDifferenceMillis = secondTimestamp - firstTimestamp;
        
        // Each unit is whole-divided off the remainder, so 90061001 ms gives 1 day, 1 hour, 1
        // minute, 1 second and 1 ms.
        long days = timeDifferenceMillis / (24 * 60 * 60 * 1000);
        timeDifferenceMillis -= days * 24 * 60 * 60 * 1000;
        
        long hours = timeDifferenceMillis / (60 * 60 * 1000);
        timeDifferenceMillis -= hours * 60 * 60 * 1000;
        
        long minutes = timeDifferenceMillis / (60*1000);
        timeDifferenceMillis -= minutes * 60 * 1000;
        
        long seconds = timeDifferenceMillis / 1000;
        timeDifferenceMillis -= seconds * 1000;
        
        long millis = timeDifferenceMillis;
        
        // Days are not padded and the other parts are padded to two digits only, so "DD
        // HH:MM:SS.MS" for that gap reads "1 01:01:01.01", while 123 ms stays "123".
        format = format.replace("DD", String.valueOf(days));
        format = format.replace("HH", addLeadingZero(hours));
        format = format.replace("MM", addLeadingZero(minutes));
        format = format.replace("SS", addLeadingZero(seconds));
        format = format.replace("MS", addLeadingZero(millis));
        
        return format;
    }
    
    public static String unixTimeToShortDate(long unixTime){
        Date time=new Date(unixTime);

        // The pattern is applied in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }
    
    private static String addLeadingZero (long number){
        if  (number >= 10){
            return String.valueOf(number);
        }
        else {
            return "0" + String.valueOf(number);
        }
    }
}
