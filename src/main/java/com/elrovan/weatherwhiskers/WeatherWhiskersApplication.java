package com.elrovan.weatherwhiskers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appia.sdk.Appia;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telvaren.android.unifiedlogging.MMUnifiedLogging;
import com.telvaren.lib.ABTesting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up what every screen needs before it starts: image loader, fonts, cat content server
 * host, packs, hourly conditions, condition list and the saved locations. It starts the ads
 * update service once per process; that service schedules its own later runs.
 */
public class WeatherWhiskersApplication extends Application {
	private static final String TAG = "WeatherWhiskersApplication";
	private static final String LOCATION_LIST_PREF = "location_list";

	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static boolean testVersion = false;
	public static String purchaseLevel;
	public static Intent statusTempIntent;
	public static ArrayList<HourlyConditions> hourlyConditions = new ArrayList<HourlyConditions>();
	/** The saved locations, in the user's order; saved again after add, delete and reorder. */
	public static ArrayList<Location> locationList = new ArrayList<Location>();
	public static Location currentLocation;

	private static WeatherWhiskersApplication mInstance;
	private MMUnifiedLogging unifiedLog;
	private Appia appia;
	private boolean dialogShowing = false;

	/** The screens change locationList in place and broadcast; the list is saved on each. */
	private BroadcastReceiver locationListChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			saveLocationList();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Typefaces.loadTypefaces(this);
		Utility.cat_content_server_host = getString(R.string.cat_content_server_host);
		statusTempIntent = new Intent(this, WeatherWhiskersNotificationTempService.class);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Packs.currentPacks.clear();
		if (prefs.contains("current_packs")) {
			Packs.loadPacks(this);
		} else {
			Packs.firstLoadCurrentPacks(this);
		}

		hourlyConditions = loadHourlyConditions();
		currentLocation = new Location(null);
		currentLocation.setLocationType(LocationType.CURRENT);
		locationList = loadLocationList(prefs);

		IntentFilter filter = new IntentFilter(Constants.INTENT_ACTION_LOCATION_ADD);
		filter.addAction(Constants.INTENT_ACTION_LOCATION_DELETE);
		filter.addAction(Constants.INTENT_ACTION_LOCATION_REORDERED);
		registerReceiver(locationListChanged, filter);

		Condition.updateConditionList();
		startService(new Intent(this, WeatherWhiskersAdsUpdateService.class));
	}

	public static WeatherWhiskersApplication getAppInstance() {
		return mInstance;
	}

	private ArrayList<HourlyConditions> loadHourlyConditions() {
		ArrayList<HourlyConditions> list = new ArrayList<HourlyConditions>();
		try {
			JSONArray rows = new JSONArray(Utility.loadJSONFromAsset(this, "hourly_conditions.json"));
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				HourlyConditions c = new HourlyConditions();
				c.setConditionName(row.getString("conditionName"));
				c.setConditionWidget(row.getString("conditionWidget"));
				c.setConditionPopLow(row.getInt("conditionPopLow"));
				c.setConditionPopHigh(row.getInt("conditionPopHigh"));
				c.setDayOrNight(row.getString("dayOrNight"));
				list.add(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static ArrayList<Location> loadLocationList(SharedPreferences prefs) {
		ArrayList<Location> list = new ArrayList<Location>();
		try {
			JSONArray saved = new JSONArray(prefs.getString(LOCATION_LIST_PREF, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject obj = saved.getJSONObject(i);
				Location location = new Location(obj.getString("name"));
				if (obj.has("latitude")) location.setLatLon(obj.getDouble("latitude"), obj.getDouble("longitude"));
				list.add(location);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void saveLocationList() {
		JSONArray saved = new JSONArray();
		try {
			for (Location location : locationList) {
				JSONObject obj = new JSONObject().put("name", location.getName());
				if (location.hasGeolocation()) obj.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
				saved.put(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LOCATION_LIST_PREF, saved.toString()).commit();
		if (DEBUG) Log.v(TAG, "locations saved: " + saved);
	}

	/**
	 * The saved locations, after the current location when withCurrent is set, local weather is
	 * on and the device has a fix.
	 */
	public ArrayList<Location> getAllLocationList(boolean withCurrent) {
		ArrayList<Location> all = new ArrayList<Location>();
		if (withCurrent && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.LOCAL_WEATHER_ENABLED, true)) {
			WeatherWhiskersLocationManager manager = WeatherWhiskersLocationManager.getInstance();
			if (manager.haveCurrentLocation()) {
				android.location.Location fix = manager.getRawLocation();
				currentLocation.setLatLon(fix.getLatitude(), fix.getLongitude());
				all.add(currentLocation);
			}
		}
		all.addAll(locationList);
		return all;
	}

	/**
	 * One logger for the app: pixel url, store, app name, build date and the A/B group.
	 */
	public synchronized MMUnifiedLogging getUnifiedLog() {
		if (unifiedLog == null) {
			int group = new ABTesting(this).setTestGroup();
			unifiedLog = new MMUnifiedLogging(this, getString(R.string.pixel_url), getString(R.string.store), null,
					getString(R.string.app_name), getString(R.string.build_date), String.valueOf(group));
		}
		return unifiedLog;
	}

	public synchronized Appia getAppia() {
		if (appia == null) {
			appia = Appia.getAppia();
		}
		return appia;
	}

	public boolean isDialogShowing() {
		return dialogShowing;
	}

	public void setDialogShowing(boolean dialogShowing) {
		this.dialogShowing = dialogShowing;
	}
}
