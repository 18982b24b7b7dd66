// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// al: an offer: its name (a), the context to open it with (b), its hook info (c) and its catalog (d).
package com.flurry.android;

import android.content.Context;

final class al {
	String a;
	Context b;
	w c;
	v d;
}
