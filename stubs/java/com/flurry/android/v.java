// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// v: the offer catalog: its log tag (a), the clock (j), the last failure (e), the market launch
// step m.java runs, and the hook views x.java asks for.
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class v {
	static String a = "FlurryAgent";
	private String b;

	long j() {
		return System.currentTimeMillis();
	}

	void e(String message) {
		b = message;
	}

	private void a(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static void access$4000(v catalog, Context context, String url) {
		catalog.a(context, url);
	}

	List<z> a(Context context, List<String> names, Long hookId, int count, boolean flag) {
		List<z> views = new ArrayList<z>();
		for (String name : names)
			views.add(new z(context, name, new w(hookId == null ? 0 : hookId.longValue())));
		return views;
	}
}
