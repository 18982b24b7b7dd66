// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// f: one recorded event, a type byte and a time.
package com.flurry.android;

final class f {
	final byte a;
	final long b;

	f(byte type, long time) {
		this.a = type;
		this.b = time;
	}
}
