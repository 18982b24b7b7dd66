package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elrovan.weatherwhiskers.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The city page as the main screen hosts it, against the stand-in weather server. */
@RunWith(RobolectricTestRunner.class)
public class CityFragmentTest {
	private WeatherWhiskersMainActivity activity;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Constants.LOCAL_WEATHER_ENABLED, false)
				.putBoolean("seenPackControlTut", true).commit(); // no pack tutorial on top
		WeatherWhiskersCityFragment.showedMessaged = false;
	}

	private void open(String city) {
		WeatherWhiskersApplication.locationList.clear();
		WeatherWhiskersApplication.locationList.add(new Location(city));
		activity = Robolectric.buildActivity(WeatherWhiskersMainActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<String> dialogTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}
		return titles;
	}

	private static long celsius(int f) {
		return Math.round((f - 32) * 5 / 9.0);
	}

	@Test
	public void showsCurrentAndFourDaysInChosenUnit() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("unit_preference", ForecastUtility.UNITS_CELSIUS).commit();
		open("New York");
		waitFor(() -> text(R.id.tv_day4_low).length() > 0);

		JSONArray days = NetworkUtility.httpGetResponse("http://api.weatherblink.example/forecast?q=New%20York").getJSONArray("forecast");
		assertEquals(celsius(days.getJSONObject(0).getInt("temperature")) + "\u02DA", text(R.id.tv_current_temp));
		assertEquals(String.valueOf(celsius(days.getJSONObject(0).getInt("high"))), text(R.id.tv_current_high));
		int[][] ids = { { R.id.tv_day1_date, R.id.tv_day1_high, R.id.tv_day1_low }, { R.id.tv_day2_date, R.id.tv_day2_high, R.id.tv_day2_low },
				{ R.id.tv_day3_date, R.id.tv_day3_high, R.id.tv_day3_low }, { R.id.tv_day4_date, R.id.tv_day4_high, R.id.tv_day4_low } };
		LocalDate today = LocalDate.now(ZoneOffset.ofHours(-5));
		for (int i = 1; i <= 4; i++) {
			assertEquals(today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()), text(ids[i - 1][0]));
			assertEquals(String.valueOf(celsius(days.getJSONObject(i).getInt("high"))), text(ids[i - 1][1]));
			assertEquals(" / " + celsius(days.getJSONObject(i).getInt("low")), text(ids[i - 1][2]));
		}
		assertTrue(text(R.id.tv_current_condition).length() > 0);
	}

	@Test
	public void alertShowsIconAndDialog() throws Exception {
		open("Miami");
		ImageView alert = (ImageView) activity.findViewById(R.id.alert_image);
		waitFor(() -> alert.getVisibility() == View.VISIBLE);
		alert.performClick();
		assertTrue(dialogTitles().contains("Weather Alert"));
	}

	@Test
	public void errorAnswerShowsOhNo() throws Exception {
		open("Atlantis");
		waitFor(() -> dialogTitles().contains("Oh No!"));
	}

	@Test
	public void offlineShowsDialogAndErrorPicture() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		open("New York");
		waitFor(() -> dialogTitles().contains("Cannot Get Teh Weather"));
		ImageView cat = (ImageView) activity.findViewById(R.id.imageView1);
		assertEquals(R.drawable.error_bg, shadowOf(cat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pullToRefreshOfflineShowsTheOfflineDialog() throws Exception {
		open("New York");
		waitFor(() -> text(R.id.tv_day4_low).length() > 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The finger goes down at the top, is pulled far down and let go.
		View pull = activity.findViewById(R.id.pull_refresh_scrollview);
		long now = SystemClock.uptimeMillis();
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 70 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
		waitFor(() -> dialogTitles().contains("Cannot Get Teh Weather"));
	}

	@Test
	public void ambiguousNameAsksAgainWithFirstPlace() throws Exception {
		open("Springfield");
		waitFor(() -> text(R.id.tv_day4_low).length() > 0);
		String cached = activity.getSharedPreferences("location_forecasts", Context.MODE_PRIVATE).getString("Springfield", "");
		assertEquals("Springfield, IL", new JSONObject(cached).getJSONObject("location").getString("display"));
	}

	@Test
	public void shareWritesPictureAndOpensChooser() throws Exception {
		open("New York");
		waitFor(() -> text(R.id.tv_day4_low).length() > 0);
		File file = new File(Environment.getExternalStorageDirectory(), "WeatherWhiskers/ShareImage/cat.jpg");
		file.delete();
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(file.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
