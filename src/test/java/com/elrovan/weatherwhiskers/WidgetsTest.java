/*
 * Robolectric tests for the home-screen widgets, the status-bar temperature notification and the
 * daydream screensaver. Each test starts with local weather off and Phoenix as the only saved
 * location. The widget and notification tests let the app queue a service, run it through
 * runStartedService until it schedules its next alarm, and then check the views or notification
 * against the forecast JSON the service saved under "widget_forecast". The two dream tests replace
 * the dream's imageLoader, so every image it would load is either recorded or made to fail the
 * test.
 */
package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.policy.PhoneWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Issue 11: widgets, status-bar temperature and the screensaver (stand-in server up). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * The application Robolectric created; its default preferences are where tests write settings
	 * before a service runs and where the stored forecast is read back.
	 */
	private final WeatherWhiskersApplication app = (WeatherWhiskersApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void firstLocationPhoenix() {
		prefs.edit().putBoolean(Constants.LOCAL_WEATHER_ENABLED, false).commit();
		// locationList is static, so it is cleared before Phoenix is added rather than relying on
		// whatever it held before.
		WeatherWhiskersApplication.locationList.clear();
		WeatherWhiskersApplication.locationList.add(new Location("Phoenix"));
		// This leaves getNextStartedService holding only the intents the test itself causes.
		shadowOf(app).clearStartedServices(); // the app's start asked for the ads update
	}

	/** Runs the service the app asked to start, as the system would, until it has set its next alarm. */
	private JSONObject runStartedService(Class<? extends Service> service) throws Exception {
		// This takes the oldest queued start intent, and the assert checks that it names the
		// expected service class.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), start.getComponent().getClassName());
		// The service's work may finish off the main thread, so the loop polls for a scheduled
		// alarm up to 300 times at 100 ms (about 30 s). The assertNotNull fails if no alarm ever
		// appears.
		Robolectric.buildService(service, start).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < 300 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) Thread.sleep(100);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// Runs the main-thread tasks the service posted, such as widget updates, before the saved
		// forecast is read.
		shadowOf(Looper.getMainLooper()).idle();
		return new JSONObject(prefs.getString("widget_forecast", null));
	}

	/** The system's call when the user resizes the widget. */
	private void resize(Class<? extends AppWidgetProvider> provider, int id) {
		// Sends the options-changed broadcast straight to the provider class with an empty options
		// Bundle, then idles so the receiver runs.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetUpdateShowsTheStoredForecastInFahrenheitAndCelsius() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true); // each update shows just what it sends, as after a rotation
		int large = widgets.createWidget(WeatherWhiskersAppWidgetProvider.class, R.layout.app_widget_layout);
		JSONObject stored = runStartedService(WeatherWhiskersWidgetUpdateService.class);
		View view = widgets.getViewFor(large);
		assertEquals(stored.getInt("temperature") + "\u00b0", text(view, R.id.tv_temp_current));
		assertEquals(" / " + stored.getInt("low"), text(view, R.id.tv_temp_low));
		assertNotNull(((ImageView) view.findViewById(R.id.iv_cat_head)).getDrawable());
		resize(WeatherWhiskersAppWidgetProvider.class, large);
		// Because views are recreated on every update, the view is fetched again so the check
		// covers what the resize-triggered update sent.
		view = widgets.getViewFor(large);
		assertEquals(stored.getInt("temperature") + "\u00b0", text(view, R.id.tv_temp_current));
		// Clicking the widget root must start an activity whose launch_source extra is "widget".
		view.findViewById(R.id.widget_parent).performClick();
		assertEquals("widget", shadowOf(app).getNextStartedActivity().getStringExtra("launch_source"));

		prefs.edit().putInt("unit_preference", ForecastUtility.UNITS_CELSIUS).commit();
		int smallId = widgets.createWidget(WeatherWhiskersAppWidgetProviderSmall.class, R.layout.app_widget_layout_small);
		resize(WeatherWhiskersAppWidgetProviderSmall.class, smallId);
		View small = widgets.getViewFor(smallId);
		// Example: a stored high of 100 gives (100 - 32) * 5 = 340, then 340 / 9.0 = 37.78, which
		// rounds to 38 and becomes the text "38". The conversion is checked on a newly created
		// small widget.
		assertEquals(Math.round((stored.getInt("high") - 32) * 5 / 9.0) + "", text(small, R.id.tv_temp_high));
	}

	@Test
	public void statusTemperatureIconFollowsTheTemperature() throws Exception {
		prefs.edit().putBoolean("NotificationTemp", true).commit();
		// statusTempIntent is queued by the app, so runStartedService can check that it targets
		// the notification service.
		app.startService(WeatherWhiskersApplication.statusTempIntent);
		int temp = runStartedService(WeatherWhiskersNotificationTempService.class).getInt("temperature");
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(WeatherWhiskersNotificationTempService.NOTIFICATION_ID);
		TypedArray icons = app.getResources().obtainTypedArray(R.array.notification_temps);
		// Icons are indexed by temp + 60, so index 0 stands for -60 degrees and 75 degrees uses
		// index 135.
		assertEquals(icons.getResourceId(temp + 60, 0), notification.getSmallIcon().getResId());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(temp + "\u02da - "));
	}

	@Test
	public void wifiOnlyDreamWithoutWifiShowsNothing() {
		prefs.edit().putBoolean("screensaver_preference", true).commit();
		// Screensaver on with no Wi-Fi network info; the loader below fails the test if any image
		// is displayed within 2 seconds of looper time.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		WeatherWhiskersDaydream dream = Robolectric.buildService(WeatherWhiskersDaydream.class).create().get();
		dream.imageLoader = new ImageLoader() {
			@Override
			public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
				throw new AssertionError("shown " + uri);
			}
		};
		dream.onDreamingStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void dreamCyclesThePicturesAndStops() throws Exception {
		WeatherWhiskersDaydream dream = Robolectric.buildService(WeatherWhiskersDaydream.class).create().get();
		// DreamService keeps its window in the private field mWindow. A PhoneWindow whose decor
		// view is added to the window manager is set there by reflection before onAttachedToWindow
		// runs.
		Field window = DreamService.class.getDeclaredField("mWindow");
		window.setAccessible(true);
		PhoneWindow phoneWindow = new PhoneWindow(dream);
		phoneWindow.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
		phoneWindow.getWindowManager().addView(phoneWindow.getDecorView(), phoneWindow.getAttributes());
		window.set(dream, phoneWindow);
		final List<String> shown = new ArrayList<String>();
		dream.imageLoader = new ImageLoader() {
			@Override
			public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
				// Every image load must target imageSwitcher1.
				assertEquals(R.id.imageSwitcher1, view.getId());
				shown.add(uri);
			}
		};
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<Condition> conditions = Condition.getAllConditions();
		// After 2 seconds of looper time, exactly the portrait backgrounds of the first two
		// conditions must have been shown, in that order.
		assertEquals(List.of(conditions.get(0).getAsset().getCatBgImagePortrait(), conditions.get(1).getAsset().getCatBgImagePortrait()), shown);
		dream.onDreamingStopped();
		// Five more seconds after stopping must add no image, so the count stays at 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, shown.size());
	}
}
