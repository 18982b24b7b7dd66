// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// b: holds an agent (b) and an event name (a), handed on by l.java.
package com.flurry.android;

final class b {
	String a;
	FlurryAgent b;
}
