/*
 * Holds a mutable, app-wide static count that starts at 5.
 */
package com.elrovan.weatherwhiskers;

public class GlobalVars {
	
	public static int appRateOpenAmount = 5;
	
}
