package com.elrovan.weatherwhiskers;

import android.util.Log;

/**
 * Debug logger bound to one tag; writes only when WeatherWhiskersApplication.DEBUG is on.
 */
public class TestLog {

	private String tag;

	public TestLog(String tag) {
		this.tag = tag;
	}

	public void Log(String msg) {
		if (WeatherWhiskersApplication.DEBUG) Log.d(tag, msg);
	}
}
