/*
 * Refreshes every small home-screen weather widget in the background. Each start can queue widget
 * IDs and makes sure one worker thread is running. The worker fetches weather for the first saved
 * location into shared preferences and builds one RemoteViews through the small widget provider.
 * It pushes that view to each queued ID, logging one event per ID. It then sets an alarm an hour
 * ahead that restarts the service with ACTION_UPDATE_ALL, and stops the service. sLock guards both
 * the queue and sThreadRunning.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersWidgetUpdateServiceSmall extends Service implements Runnable {
	private static final String TAG = "WeatherWhiskersWidgetUpdateServiceSmall";
	public static final String ACTION_UPDATE_ALL = "com.elrovan.weatherwhiskers.UPDATE_ALL";
	
	/**
	 * IDs waiting for a refresh, shared by onStartCommand and the worker thread, so it is only
	 * touched while holding sLock.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
	
	private static Object sLock = new Object();
	/**
	 * True while a worker thread owns the queue; it is set in onStartCommand and cleared only by
	 * hasMoreUpdates once it finds the queue empty.
	 */
	private static boolean sThreadRunning = false;
	
	/**
	 * Duplicates are kept, so an ID queued twice is updated twice.
	 */
	public static void enqueueAppWidgetIds(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}
	
	private static int dequeueNextUpdate() {
		synchronized (sLock) {
			// Returns 0 when the queue is empty, so polling never unboxes a null Integer.
			return (sAppWidgetIds.peek() == null) ? 0 : sAppWidgetIds.poll();
		}
	}
	
	/**
	 * Clearing the flag in the same locked block as the emptiness check means an ID queued after
	 * the worker decides to exit finds sThreadRunning false, and that start launches a new thread.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasMoreUpdates = false;
		synchronized (sLock) {
			hasMoreUpdates = !sAppWidgetIds.isEmpty();
			if (!hasMoreUpdates) {
				sThreadRunning = false;
			}
		}
		return hasMoreUpdates;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "service onStart()");
		
		// If we get an update action, enqueue the appwidget IDs
		if (intent != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			enqueueAppWidgetIds(manager.getAppWidgetIds(new ComponentName(this, WeatherWhiskersAppWidgetProviderSmall.class)));
		}
		
		// For every startService(), make sure we have a thread running
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public void run() {
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "thread run()");
		
		// Obtain weather data
		getNewContent(this);
		
		// Update widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		
		// One view is built once and shared by all IDs; if it is null the queue is still drained,
		// with no update and no log.
		RemoteViews updateViews = WeatherWhiskersAppWidgetProviderSmall.buildUpdateWithImage(this);
		int appWidgetId = 0;
		while (hasMoreUpdates()) {
			appWidgetId = dequeueNextUpdate();
			if (updateViews != null) {
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				
				SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				MMUnifiedLogging unifiedLog =	((WeatherWhiskersApplication)getApplication()).getUnifiedLog();
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("appWidgetId", appWidgetId + "");
				// Reads the value getNewContent wrote earlier in this same run.
				myParam.put("updateRequired", mSharedPrefs.getBoolean("updateRequired", false) + "");
				myParam.put("trigger", "SERVICE");
				unifiedLog.logEvent(this, "WidgetUpdate", myParam);
			}
			
		}
		
		// Schedule an alarm for the next update (1 hour)
		Intent nextUpdateIntent = new Intent(WeatherWhiskersWidgetUpdateServiceSmall.ACTION_UPDATE_ALL);
		nextUpdateIntent.setClass(this, WeatherWhiskersWidgetUpdateServiceSmall.class);
		// Request code 0 and an equal intent make this PendingIntent match the previous one, so
		// the new alarm replaces any pending alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, nextUpdateIntent, 0);
		
		Time time = new Time();
		long nowInMillis = System.currentTimeMillis();
		// 3600 * 1000 ms is one hour, so a run at 10:15:00 schedules the next one for 11:15:00.
		time.set(nowInMillis + (3600L * 1000L));
		long nextUpdateTimes = time.toMillis(true);
		
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, nextUpdateTimes, pendingIntent);
		
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Uses only the first location. On a null or empty list or a null response, only
	 * updateRequired=false is written. lastRetrieved and widget_forecast are left as they were.
	 */
	public static void getNewContent(Context mContext) {
		// Cleared first, so a failed fetch is not logged with the previous run's value.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("updateRequired", false).commit();
		ArrayList<Location> mLocationList = ((WeatherWhiskersApplication)mContext.getApplicationContext()).getAllLocationList(true);
		
		if (mLocationList != null && mLocationList.size() != 0) {
			Location mLocation = mLocationList.get(0);
			String urlRequest;
			if (mLocation.hasGeolocation()) {
				// Set location to CURRENT
				mLocation.setLocationType(LocationType.CURRENT);
				
				// Location has geolocation, so request by lat/long
				urlRequest = mContext.getResources().getString(R.string.weather_blink_url) + mLocation.getLatitude() + "," + mLocation.getLongitude();
			}
			else {
				// Otherwise request by location name
				urlRequest = mContext.getResources().getString(R.string.weather_blink_url) + Uri.encode(mLocation.getName());  
			}
			JSONObject responseObj = NetworkUtility.httpGetResponse(urlRequest);
			
			if (responseObj != null) {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor mEditor = prefs.edit();
					long retrieved = responseObj.getLong("retrieved");
					long lastRetrieved = prefs.getLong("lastRetrieved", 0L);
					// The stored default of 0 lets the first response count as new. If the stored
					// value is 1000 and the response's is also 1000, updateRequired becomes false
					// and lastRetrieved stays 1000.
					if (retrieved > lastRetrieved) {
						// Set boolean indicating that new content is available to use
						mEditor.putBoolean("updateRequired", true);
						// Set "lastRetrieved"
						mEditor.putLong("lastRetrieved", retrieved);
					}
					else {
						mEditor.putBoolean("updateRequired", false);
					}
					
					JSONObject jsonLocation = responseObj.getJSONObject("location");
					// These reads discard their result but still throw JSONException when a key is
					// missing. That skips the commit, so none of this block's edits are saved.
					jsonLocation.getString("display");
					int tzOffset = jsonLocation.getInt("tzOffset");
					JSONArray forecastArray = responseObj.getJSONArray("forecast");
					if (forecastArray != null) {
						// Only the first forecast entry is kept, and an empty array throws here.
						JSONObject currentForecast = forecastArray.getJSONObject(0);
						// accumulate turns the value into an array if the entry already has a
						// tzOffset key.
						currentForecast.accumulate("tzOffset", tzOffset);
						currentForecast.getInt("temperature");
						mEditor.putString("widget_forecast", currentForecast.toString());
						
						// Commit happens only here, so updateRequired=true and the new
						// lastRetrieved are saved only together with a complete widget_forecast.
						mEditor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}
