/*
 * Builds a vertical, top-aligned layout that always shows one header view and, while flag c is
 * true, the item views stored in b. The constructor fetches the items through the activity and
 * renders them. a() flips c and redraws from the stored list, and a(List) swaps in a new list
 * without changing c.
 */
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class x extends LinearLayout
{
	
	public x(CatalogActivity catalogactivity, Context context)
	{
		super(context);
		d = catalogactivity;
		setOrientation(1);
		setGravity(48);
		a = new s(catalogactivity, context);
		a.setId(10002);
		a.setOnClickListener(catalogactivity);
		a(a(context), c);
	}

	final List a(Context context)
	{
		ArrayList arraylist = new ArrayList();
		// Builds three names, Flurry_Canvas_Hook_1 through Flurry_Canvas_Hook_3.
		for(int i = 1; i <= 3; i++)
			arraylist.add((new StringBuilder("Flurry_Canvas_Hook_")).append(i).toString());

		Long hookId;
		w hookinfo;
		if(d.f == null)
			hookinfo = null;
		else
			hookinfo = d.f.c;
		// hookId stays null when either d.f or d.f.c is null.
		if(hookinfo != null)
			hookId = Long.valueOf(hookinfo.a);
		else
			hookId = null;
		
		List results = d.e.a(context, arraylist, hookId, 1, true);
		
		for(Iterator iterator = results.iterator(); iterator.hasNext();)
		{
			z hookitemview = (z)iterator.next();
			hookitemview.setOnClickListener(d);
		}

		return results;
	}

	final void a()
	{
		c = !c;
		// Passing null keeps the stored list and only redraws it.
		a(null, c);
	}

	final void a(List list)
	{
		a(list, c);
	}

	private void a(List list, boolean flag)
	{
		// Every render starts from no children, so the header never appears twice.
		removeAllViews();
		android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
		layoutparams.setMargins(0, 0, 0, 0);
		addView(a, layoutparams);
		if(list != null)
		{
			b.clear();
			b.addAll(list);
		}
		
		// When c is false, only the header is shown, but b keeps its items for the next toggle.
		if(flag)
		{
			for(Iterator iterator = b.iterator(); iterator.hasNext();)
			{
				z hookitemview = (z)iterator.next();
				addView(hookitemview, layoutparams);
				hookitemview.a().a(new f((byte)3, CatalogActivity.access$3900(d)));
			}

		}
		refreshDrawableState();
	}

	final List b()
	{
		return b;
	}

	private CatalogActivity d;
	private List b = new ArrayList();
	private boolean c = true;
	private View a; 

}
