// Stand-in for the Appia ad SDK's Appia (app wall), which no registry serves. It does only what the
// app calls: hands out one instance, and "caches" and "displays" the wall by logging it; no wall opens.
package com.appia.sdk;

import android.content.Context;
import android.util.Log;

public class Appia {
	private static final String TAG = "Appia";
	private static Appia appia;

	private boolean wallCached;

	public static synchronized Appia getAppia() {
		if (appia == null)
			appia = new Appia();
		return appia;
	}

	public void cacheAppWall(Context context) {
		wallCached = true;
		Log.d(TAG, "cacheAppWall");
	}

	public void displayWall(Context context) {
		Log.d(TAG, "displayWall (stand-in: no wall to show, cached=" + wallCached + ")");
	}
}
