package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mobeta.android.dslv.DragSortListView;

import info.hoang8f.widget.FButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2: the manifest, the app's resources and each library's resources load. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Test
	public void manifestAndLayoutsWithLibraryViewsLoad() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof WeatherWhiskersApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WeatherWhiskersMainActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.setupActivity(Activity.class);
		LayoutInflater inflater = activity.getLayoutInflater();
		FrameLayout parent = new FrameLayout(activity);
		assertTrue(inflater.inflate(R.layout.fragment_weather_whiskers_location_management, parent, false)
				.findViewById(R.id.listView1) instanceof DragSortListView);
		assertTrue(inflater.inflate(R.layout.fragment_weather_whiskers_city, parent, false)
				.findViewById(R.id.pull_refresh_scrollview) instanceof PullToRefreshScrollView);
		assertTrue(inflater.inflate(R.layout.cat_packs_list_items, parent, false)
				.findViewById(R.id.btnPurchase) instanceof FButton);
	}
}
