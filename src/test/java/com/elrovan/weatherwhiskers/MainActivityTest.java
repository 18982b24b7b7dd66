/*
 * Launches the main activity through the manifest's launcher intent with chosen saved locations.
 * Checks the temperature it fetches, the action bar title, the drawer rows and their switches, the
 * pack fragment, and how the pager follows location broadcasts. Broadcast effects are checked
 * after Looping.settle lets main-looper time and frames pass.
 */
package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elrovan.weatherwhiskers.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: the launcher, its drawer switches, and the broadcasts that move or rebuild its pager. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Application context, used for the launch intent and default preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set by launch, so each test must call launch before using it.
	 */
	private WeatherWhiskersMainActivity activity;

	@Before
	public void setUp() {
		// With local weather off, no current-location page comes before the saved ones. Page
		// indices then match the names given to launch.
		prefs.edit().putBoolean(Constants.LOCAL_WEATHER_ENABLED, false).commit();
	}

	/** Starts the manifest's launcher activity with these saved locations. */
	private void launch(String... names) {
		// Clears names that an earlier test left in the static list, then adds these in order.
		WeatherWhiskersApplication.locationList.clear();
		for (String name : names) WeatherWhiskersApplication.locationList.add(new Location(name));
		// The package's own launch intent, so the activity starts exactly as from the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = (WeatherWhiskersMainActivity) Robolectric.buildActivity(WeatherWhiskersMainActivity.class, launch).setup().get();
	}

	/**
	 * Sends from the activity, then lets frames pass so drawer moves and pager changes finish.
	 */
	private void send(Intent intent) {
		activity.sendBroadcast(intent);
		Looping.settle(activity);
	}

	/** The drawer row's switch, as NavDrawerListAdapter makes it. */
	private Switch drawerSwitch(int position) {
		// Gets a fresh row from the drawer adapter rather than the one on screen, so the switch
		// reflects the state the adapter reads now.
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		return (Switch) list.getAdapter().getView(position, null, list).findViewById(R.id.row_switch);
	}

	@Test
	public void launcherShowsSavedLocationWeatherDrawerAndPacks() throws Exception {
		launch("New York");
		TextView temp = (TextView) activity.findViewById(R.id.tv_current_temp);
		// Polls until the forecast fetch fills the temperature text.
		waitFor(() -> temp.getText().length() > 0);
		// Fetches the same forecast directly and takes the first entry's temperature. The screen
		// must show exactly that number followed by U+02DA.
		int expected = NetworkUtility.httpGetResponse("http://api.weatherblink.example/forecast?q=New%20York")
				.getJSONArray("forecast").getJSONObject(0).getInt("temperature");
		assertEquals(expected + "\u02DA", temp.getText().toString());
		assertEquals("New York", activity.getActionBar().getTitle().toString());
		// The drawer adapter has ten rows.
		assertEquals(10, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.cat_packs));
	}

	@Test
	public void degreeSwitchSetsUnitAndRefreshes() {
		launch("New York");
		// The degrees switch starts checked and reads °F when on, so checked means Fahrenheit.
		Switch degrees = drawerSwitch(DrawerActions.DEGREEZ);
		assertTrue(degrees.isChecked());
		assertEquals("\u00B0F", degrees.getTextOn().toString());
		// Unchecking stores Celsius in unit_preference. The reduce keeps the last recorded
		// broadcast, which must be the refresh request.
		degrees.setChecked(false);
		assertEquals(ForecastUtility.UNITS_CELSIUS, prefs.getInt("unit_preference", 0));
		assertEquals(Constants.INTENT_ACTION_REFRESH_DATA, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().reduce((a, b) -> b).get().getAction());
		// A newly made row reads the stored unit and comes up unchecked.
		assertFalse(drawerSwitch(DrawerActions.DEGREEZ).isChecked());
	}

	@Test
	public void recycledDrawerRowsShowTheirOwnLayoutIconAndSwitch() {
		launch("New York");
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		TypedArray icons = activity.getResources().obtainTypedArray(R.array.nav_drawer_icons);
		// A short list recycles its rows as it scrolls down, one row at a time.
		int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			list.measure(width, height);
			list.layout(0, 0, list.getMeasuredWidth(), 100);
			// The child index is the position less the first visible position.
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// Only the first six positions carry an icon. Each icon must come from the same index
			// of nav_drawer_icons, even when the row view was reused.
			assertEquals(position < 6, icon != null);
			if (icon != null) assertEquals(icons.getResourceId(position, -1), shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// The degrees row shown again for the status temperature, then for refresh, as the list reuses rows of one layout.
		View row = list.getAdapter().getView(DrawerActions.DEGREEZ, null, list);
		list.getAdapter().getView(DrawerActions.STATUS_TEMP, row, list);
		list.getAdapter().getView(DrawerActions.REFRESH, row, list);
		// The refresh row hides its switch. Neither rebinding wrote a setting: the unit still
		// reads as the Fahrenheit default and NotificationTemp as false.
		assertEquals(View.GONE, row.findViewById(R.id.row_switch).getVisibility());
		assertEquals(ForecastUtility.UNITS_FARENHEIT, prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT));
		assertFalse(prefs.getBoolean("NotificationTemp", false));
	}

	@Test
	public void statusTempSwitchStartsAndStopsService() {
		launch("New York");
		Switch statusTemp = drawerSwitch(DrawerActions.STATUS_TEMP);
		// Clears the services started during launch, so the next started service is the one the
		// switch caused.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		assertFalse(statusTemp.isChecked());
		// Checking stores NotificationTemp true and starts the component of statusTempIntent.
		// Unchecking stores false and stops that component.
		statusTemp.setChecked(true);
		assertTrue(prefs.getBoolean("NotificationTemp", false));
		assertEquals(WeatherWhiskersApplication.statusTempIntent.getComponent(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		statusTemp.setChecked(false);
		assertFalse(prefs.getBoolean("NotificationTemp", true));
		assertEquals(WeatherWhiskersApplication.statusTempIntent.getComponent(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
	}

	@Test
	public void locationViewMovesPager() {
		launch("New York", "Miami");
		// Position 1 is the second saved name, so the pager moves to Miami and the title follows.
		send(new Intent(Constants.INTENT_ACTION_LOCATION_VIEW).putExtra("position", 1));
		assertEquals(1, WeatherWhiskersMainActivity.mViewPager.getCurrentItem());
		assertEquals("Miami", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void addedLocationGetsPage() {
		launch("New York");
		// The name is added to the static list first. The add broadcast then makes the pager
		// rebuild with two pages.
		WeatherWhiskersApplication.locationList.add(new Location("Miami"));
		send(new Intent(Constants.INTENT_ACTION_LOCATION_ADD));
		assertEquals(2, WeatherWhiskersMainActivity.mViewPager.getAdapter().getCount());
	}

	@Test
	public void moreCatsOpensPacksPanelOnceAndToggleOpensDrawer() {
		launch("New York");
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Clicking the more-cats row through a DrawerActions built on the activity's purchase
		// observer opens the packs panel and turns autoScroll off.
		new DrawerActions(activity, WeatherWhiskersMainActivity.mPurchaseObserver).DrawerButtonClicked(DrawerActions.MOAR_KITTEHS);
		Looping.settle(activity);
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.cat_packs_panel)));
		assertFalse(WeatherWhiskersMainActivity.autoScroll);
		// The toggle broadcast opens the left drawer.
		send(new Intent(Constants.INTENT_ACTION_TOGGLE));
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
	}
}
