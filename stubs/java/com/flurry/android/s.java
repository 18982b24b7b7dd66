// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// s: the catalog's header view.
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class s extends TextView {
	s(CatalogActivity activity, Context context) {
		super(context);
	}
}
