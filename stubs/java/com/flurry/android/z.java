// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// z: one hook item view: shows its name and holds its hook info (a()).
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class z extends TextView {
	private final w a;

	z(Context context, String name, w info) {
		super(context);
		this.a = info;
		setText(name);
	}

	final w a() {
		return a;
	}
}
