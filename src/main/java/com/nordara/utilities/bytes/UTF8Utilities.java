/*
 * Converts between Strings and UTF-8 bytes, counts a string's UTF-8 length, hashes text with MD5
 * into hex and formats doubles with DecimalFormat; the string and byte helpers give null or 0 for
 * null input instead of throwing.
 */
package com.nordara.utilities.bytes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class UTF8Utilities {

    /**
     * Hashes the string's bytes in the platform default charset, not UTF-8. BigInteger.toString
     * drops leading zeros, so a digest starting with byte 0x0A gives 31 hex digits and the loop
     * pads it back to 32. Any exception, including one from a null source, is swallowed and null
     * is returned.
     */
    public static final String getMD5Hash(String source){
        String result = null;

        try {
            MessageDigest m=MessageDigest.getInstance("MD5");
            m.reset();
            m.update(source.getBytes());
            byte[] digest=m.digest();
            BigInteger bigInt=new BigInteger(1,digest);
            result= bigInt.toString(16);
            // zero pad to the full 32 chars
            while(result.length()<32){
                result="0"+result;
            }
        }catch(Exception e){}

        return result;
    }
    
    /**
     * Counts encoded bytes, not chars: "é" is one char but two bytes, and null counts as 0.
     */
    public static final int getStringLengthInBytes(String string)
    {
        int stringLength = 0;
        if(string!=null)
        {
        	byte[] byteArray = string.getBytes(StandardCharsets.UTF_8);
        	stringLength = byteArray.length;
        }
        else
        {
        	stringLength = 0;
        }
        return stringLength;
    }
    
    public static final byte[] convertToByte(String string)
    {
        byte[] byteArray = null;
        if(string!=null)
        {
        	byteArray = string.getBytes(StandardCharsets.UTF_8);
        }
        else
        {
        	byteArray = null;
        }
        
        return byteArray;
    }

    public static final String convertToString(byte[] byteArray)
    {
        String byteString = null;
        if(byteArray!=null)
        {
            // Malformed UTF-8 sequences are replaced with U+FFFD rather than rejected.
            byteString = new String(byteArray, StandardCharsets.UTF_8);
        }
        else
        {
            byteString = null;
        }

        return byteString;
    }
    
    /**
     * DecimalFormat rounds half-even and uses the default locale's symbols, so 3.14159 with "0.00"
     * gives "3.14", though some locales print a comma as the decimal separator.
     */
    public static final String round(double number, String format){
        DecimalFormat roundOff = new DecimalFormat(format);
        return roundOff.format(number);
    }
    
    public static final String round(double number){
        return round(number, "0.00");
    }
    
}
