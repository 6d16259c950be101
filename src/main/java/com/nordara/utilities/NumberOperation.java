/*
 * Rounds a float to two decimals by scaling, rounding and dividing back.
 */
package com.nordara.utilities;

public class NumberOperation
{
	
	public static float roundToTwoDecimals(float number)
	{
		float temp = number * 100;
		return (float)Math.round(temp)/100;
	}
}
