// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// w: a hook's info: its id (a) and the events recorded for it.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

final class w {
	long a;
	final List<f> b = new ArrayList<f>();

	w(long id) {
		this.a = id;
	}

	void a(f event) {
		b.add(event);
	}
}
