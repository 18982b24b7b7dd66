// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// FlurryAgent: the session flag w, the session start/stop steps d.java runs and the event step l.java runs.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	boolean w;
	private int sessions;

	private void a(Context context) {
		w = true;
	}

	private void a(Context context, boolean flag) {
		sessions++;
		ai.d(v.a, "session step " + sessions + " flag=" + flag);
	}

	static void access$3800(FlurryAgent agent, Context context) {
		agent.a(context);
	}

	static void access$3900(FlurryAgent agent, Context context, boolean flag) {
		agent.a(context, flag);
	}

	static void access$4200(FlurryAgent agent, String event) {
		ai.d(v.a, "event " + event);
	}
}
