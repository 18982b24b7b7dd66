/*
 * Formats a Fahrenheit integer for display, either unchanged or as rounded Celsius (75 gives
 * "24"); other units give null.
 */
package com.elrovan.weatherwhiskers;

public class ForecastUtility {
	
	
	public static final int UNITS_FARENHEIT=0;
	public static final int UNITS_CELSIUS=1;
	
	public static String formatTemp(int temp, int units){
		String result = null;
		switch(units){
		case UNITS_FARENHEIT:
			result = ""+temp;
			break;
		case UNITS_CELSIUS:
			result = ""+((int)Math.round((temp-32)*5/9.0));
			break;
		}
		return result;
	}
	
}
