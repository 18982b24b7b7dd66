// Stand-in for part of the Flurry analytics SDK, which no registry serves; it holds only the members
// that the first-commit files com/flurry/android/{d,l,m,x}.java use, with plain bodies (no job reaches them).
// CatalogActivity: the offer catalog screen: its catalog (e), its current offer (f), its start time
// (read through access$3900) and the click target of x.java's views.
package com.flurry.android;

import android.app.Activity;
import android.view.View;

public class CatalogActivity extends Activity implements View.OnClickListener {
	v e = new v();
	al f;
	private long a = System.currentTimeMillis();

	static long access$3900(CatalogActivity activity) {
		return activity.a;
	}

	@Override
	public void onClick(View view) {
		ai.d(v.a, "catalog click " + view.getId());
	}
}
