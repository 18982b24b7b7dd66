/*
 * Exercises the app's base layer under Robolectric. It covers condition packs read from
 * preferences and matched by name, temperature and local time of day, and the saved location list
 * with the current device fix put in front of it. It also covers HTTP GETs that report their
 * status code, and event pixels sent by the unified log, including pixels queued while offline.
 * Each test works through the running WeatherWhiskersApplication and reads the results back from
 * preferences, system-service shadows or the pixel log file under target.
 */
package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	/**
	 * Builds one condition as JSON text with a single asset. The asset's symbol font is the value
	 * the tests read back to tell which entry matched; its colour and commentary are fixed. For
	 * example, cond("Sunny", 90, 150, "day", "ws_hot") is a day-only Sunny entry covering 90 to
	 * 150.
	 */
	private static String cond(String name, int low, int high, String dayNight, String symbol) {
		return "{\"name\":\"" + name + "\",\"tempLow\":" + low + ",\"tempHigh\":" + high + ",\"dayNight\":\"" + dayNight
				+ "\",\"assets\":[{\"symbolFont\":\"" + symbol + "\",\"colorCode\":\"#112233\",\"commentary\":\"c\"}]}";
	}

	/**
	 * The Robolectric application, cast to the app's own class so its location and logging helpers
	 * can be called.
	 */
	private WeatherWhiskersApplication app() {
		return (WeatherWhiskersApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void conditionsOfAllPacksAreMergedAndMatchedByNameTemperatureAndTimeOfDay() {
		// Each set element is one pack's whole JSON array, and both packs are stored under
		// conditionsArray in the config_file preferences.
		Set<String> packs = new HashSet<String>();
		// The first pack has a hot and a mild Sunny day entry that split at 89/90, and a Sunny
		// night entry over the whole range. It also has an Unknown entry for both times of day,
		// covering -100 to 200.
		packs.add("[" + cond("Sunny", 90, 150, "day", "ws_hot") + "," + cond("Sunny", -60, 89, "day", "ws_sunny") + ","
				+ cond("Sunny", -60, 150, "night", "ws_clear_night") + "," + cond("Unknown", -100, 200, "both", "ws_unknown") + "]");
		// The second pack repeats the mild Sunny day entry with another symbol. Five entries then
		// yield the four conditions asserted below, and the mild one ends up with two assets.
		packs.add("[" + cond("Sunny", -60, 89, "day", "ws_sunny_movies") + "]");
		app().getSharedPreferences("config_file", Context.MODE_PRIVATE).edit().putStringSet("conditionsArray", packs).commit();

		// The first update reports a change. The second reads the same stored packs and reports
		// none.
		assertTrue(Condition.updateConditionList());
		assertFalse(Condition.updateConditionList());
		assertEquals(4, Condition.getAllConditions().size());

		// 2014-06-01 12:00 UTC; tzOffset -300 minutes makes it 7:00 local (day), +420 makes it 19:00 (night)
		long noonUtc = 1401624000L;
		// 70 lies in the mild entry's -60..89 range.
		Condition mild = Condition.getConditionByNameTempDate("Sunny", 70, noonUtc, -300);
		assertEquals(2, mild.getAssetsList().size());
		// Successive getIndex calls step through the two assets and wrap, so if the first call
		// gives 1 the second gives 0.
		int first = mild.getIndex();
		assertEquals((first + 1) % 2, mild.getIndex());
		// At 95 the day match moves from the mild entry to the 90..150 entry.
		assertEquals("ws_hot", Condition.getConditionByNameTempDate("Sunny", 95, noonUtc, -300).getAsset().getSymbolFont());
		// At the same instant and temperature, the evening offset picks the night entry over the
		// hot day entry.
		assertEquals("ws_clear_night", Condition.getConditionByNameTempDate("Sunny", 95, noonUtc, 420).getAsset().getSymbolFont());
		// A name that no pack defines falls back to the Unknown entry.
		assertEquals("ws_unknown", Condition.getConditionByNameTempDate("Sleet", 30, noonUtc, 0).getAsset().getSymbolFont());
		// Without a time, 100 returns the hot day entry, even though the night entry's range also
		// covers 100.
		assertEquals("ws_hot", Condition.getConditionByNameTemp("Sunny", 100).getAsset().getSymbolFont());
	}

	@Test
	public void locationListIsSavedOnChangeAndListedAfterTheCurrentLocation() throws Exception {
		// The names go straight into the static list. They are saved only when the add broadcast
		// reaches the app.
		WeatherWhiskersApplication.locationList.add(new Location("Paris"));
		WeatherWhiskersApplication.locationList.add(new Location("Tokyo"));
		app().sendBroadcast(new Intent(Constants.INTENT_ACTION_LOCATION_ADD));
		// The broadcast is delivered on the main looper, so the looper must run before the
		// preference is read.
		ShadowLooper.idleMainLooper();
		String saved = PreferenceManager.getDefaultSharedPreferences(app()).getString("location_list", null);
		// The list is saved as a JSON array of name objects, in list order.
		assertEquals("[{\"name\":\"Paris\"},{\"name\":\"Tokyo\"}]", saved);

		// No location fix exists yet, so asking for the current location still yields only the two
		// saved entries.
		ArrayList<Location> all = app().getAllLocationList(true);
		assertEquals(2, all.size());
		assertEquals("Paris", all.get(0).getName());

		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		// Enabling the network provider and giving it a last known fix lets the app build a
		// current location.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// The current location now comes first, making three entries. It is the same object as the
		// static currentLocation and carries the fix's coordinates.
		all = app().getAllLocationList(true);
		assertEquals(3, all.size());
		assertSame(WeatherWhiskersApplication.currentLocation, all.get(0));
		assertTrue(all.get(0).hasGeolocation());
		assertEquals(48.85, all.get(0).getLatitude(), 1e-9);
		// Passing false leaves out the current location.
		assertEquals(2, app().getAllLocationList(false).size());
	}

	@Test
	public void httpGetsCarryTheStatusCodeOrNullWhenNothingAnswers() throws Exception {
		// A path the server does not know still yields a JSON object, with 404 in status_code.
		JSONObject notFound = NetworkUtility.httpGetResponse("http://api.weatherblink.example/no/such/path");
		assertEquals(404, notFound.getInt("status_code"));
		JSONObject weather = NetworkUtility.httpGetResponse(app().getString(R.string.weather_blink_url) + "Paris");
		assertEquals(200, weather.getInt("status_code"));
		// A host under the reserved .invalid domain cannot be resolved, and the call returns null
		// instead of a status.
		assertNull(NetworkUtility.httpGetResponse("http://no-such-host.invalid/x"));
	}

	/** How many pixels of this event the logging stand-in has recorded. */
	private static long pixels(String event) {
		// Matches whole lines whose query has anxe equal to the event, either at the start or
		// after an ampersand. The event must end at an ampersand or at the line end, so a longer
		// event name that starts the same way is not counted.
		try {
			return Files.readAllLines(new File("target/pixel-events.log").toPath()).stream()
					.filter(line -> line.matches("(.*&)?anxe=" + event + "(&.*)?")).count();
		} catch (IOException e) {
			// A missing log file counts as zero, so a polling caller keeps waiting instead of
			// failing.
			return 0;
		}
	}

	@Test
	public void pixelsQueuedOfflineAreSentOnceWhenBackOnline() throws Exception {
		// The network is restored from this saved info after the offline part of the test.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the two events below are expected to be held back rather than
		// sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		MMUnifiedLogging log = app().getUnifiedLog();
		// The nanoTime suffix keeps these event names apart from lines already in the shared log
		// file.
		String event = "Queued" + System.nanoTime();
		log.logEvent(app(), event + "A");
		log.logEvent(app(), event + "B");
		log.prepareForBackground();
		shadowOf(cm).setActiveNetworkInfo(online);
		log.awakeFromBackground();
		// The next start, on an Android that keeps the IMEI from apps holding the phone-state permission.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission is granted but the telephony shadow still refuses phone state. Building a
		// new logger must still work and log event C.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		new MMUnifiedLogging(app(), app().getString(R.string.pixel_url), "store", "app", "date").logEvent(app(), event + "C");
		// Waiting until C appears once means the new logger has sent its work. Only then are A and
		// B checked to have arrived exactly once each.
		Looping.waitFor(() -> pixels(event + "C") == 1);
		assertEquals(1, pixels(event + "A"));
		assertEquals(1, pixels(event + "B"));
	}

	@Test
	public void eventsReachTheLoggingServer() throws Exception {
		// A unique label, so the matching line can only come from this run.
		String marker = "event-" + System.nanoTime();
		Map<String, String> param = new HashMap<String, String>();
		param.put("label", marker);
		// The label passed in the parameter map is expected in the pixel line as label=marker.
		new UnifiedLog(app().getUnifiedLog()).logEvent(app(), "UIControl", param);
		File pixels = new File("target/pixel-events.log");
		// Polls up to 100 times, 50 ms apart (about 5 s), running the main looper each round until
		// a line carries the label.
		for (int i = 0; i < 100 && !(pixels.exists() && new String(Files.readAllBytes(pixels.toPath())).contains("label=" + marker)); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		String recorded = null;
		// Keeps the last line with the label and checks that it names the UIControl event.
		for (String line : Files.readAllLines(pixels.toPath())) if (line.contains("label=" + marker)) recorded = line;
		assertTrue(recorded.contains("anxe=UIControl"));
	}
}
