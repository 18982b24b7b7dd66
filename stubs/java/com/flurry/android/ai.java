// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// ai: the SDK's log.
package com.flurry.android;

import android.util.Log;

final class ai {
	static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
