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

/**
 * Simple service used when requested by 
 * {@link WeatherWhiskersAppWidgetProvider} to perform
 * work of updating the widgets. This keeps the potentially long-running
 * updates out of the main {@link android.content.BroadcastReceiver} thread, by
 * spawning a local thread to handle the update request.
 */
public class WeatherWhiskersWidgetUpdateService extends Service implements Runnable {

	private static final String TAG = "WeatherWhiskersWidgetUpdateService";

	public static final String ACTION_UPDATE_ALL = "com.elrovan.weatherwhiskers.UPDATE_ALL";
	
	/**
	 * Since there may be multiple widgets to update and they've had the same
	 * update request, ask for the list of appWidgetIds to update. These IDs are
	 * stored in list and indexed by a queue.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Since we're dealing with multiple threads working off of a common list,
	 * allocate a major lock object to handle locking across both threads.
	 */
	private static Object sLock = new Object();

	/**
	 * To wait for the thread to finish all updates, it needs to know if it's
	 * still running.
	 */
	private static boolean sThreadRunning = false;

	/**
	 * Push an list of appWidgetIds into our main update worker service queue.
	 */
	public static void enqueueAppWidgetIds(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Return next requested appWidgetId when present, otherwise return 0 to
	 * indicate queue is empty and thread can shut down.
	 */
	private static int dequeueNextUpdate() {
		synchronized (sLock) {
			// 0 is returned for an empty queue, so 0 cannot stand for a real widget id here.
			return (sAppWidgetIds.peek() == null) ? 0 : sAppWidgetIds.poll();
		}
	}
	
	/**
	 * Simple check to see if more updates are available. Marks the worker
	 * thread as stopped when the queue is empty.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasNext = !sAppWidgetIds.isEmpty();
			
			if (!hasNext) {
				sThreadRunning = false;
			}
			return hasNext;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "service onStart()");
		
		
		// Only ACTION_UPDATE_ALL loads ids; other starts just run the worker over whatever is
		// already queued.
		if (intent != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
					new ComponentName(this, WeatherWhiskersAppWidgetProvider.class));

			// If no widgets exist (ids array is empty), we'll fall through to shutdown service.
			WeatherWhiskersWidgetUpdateService.enqueueAppWidgetIds(appWidgetIds);
		}

		synchronized (sLock) {
			// Start a worker thread, if needed.
			if (!sThreadRunning) {
				sThreadRunning = true;
				Thread thread = new Thread(this);
				thread.start();
			}
		}
				
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't need to bind to this service
		return null;
	}

	@Override
	public void run() {
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "thread run()");
		// Fetch new weather forecast
		getNewContent(this);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// One RemoteViews is built once from the stored forecast and applied to every queued
		// widget.
		RemoteViews updateViews = WeatherWhiskersAppWidgetProvider.buildUpdateWithImage(this);
		while (hasMoreUpdates()) {
			int appWidgetId = dequeueNextUpdate();
			// When the build returns null, queued ids are still drained but no widget is updated.
			if (updateViews != null){
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				
	             SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

	    		MMUnifiedLogging blinkUnifiedLog = ((WeatherWhiskersApplication) getApplication()).getUnifiedLog();
	    		Map<String, String> myParam = new HashMap<String, String>();
	 		   	myParam.put("appWidgetId", "" + appWidgetId );
	 		   	// Reports whether this run fetched data newer than the previous fetch.
	 		   	myParam.put("updateRequired", "" + mSharedPrefs.getBoolean("updateRequired", false) );
	 		   	myParam.put("trigger", "SERVICE" );
	            blinkUnifiedLog.logEvent(this, "WidgetUpdate", myParam);
	
			}
		}
		// Schedule ourselves to run again later
		Intent nextUpdateIntent = new Intent(ACTION_UPDATE_ALL);
		nextUpdateIntent.setClass(this,
				WeatherWhiskersWidgetUpdateService.class);

		// Same request code and intent each run, so the hourly alarm replaces the prior one
		// instead of stacking.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				nextUpdateIntent, 0);
		Time time = new Time();
		long currentTime = System.currentTimeMillis();
		time.set(currentTime + 60 * 60 * 1000); // 1 hour from now
		long updateTime = time.toMillis(true);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime, pendingIntent);
		
		// The service stops after one pass; the alarm restarts it.
		this.stopSelf();
	}
	

	/**
	 * Same fetch as the notification service, but it only stores the first forecast entry as
	 * "widget_forecast" along with the retrieval timestamp flags.
	 */
	public static void getNewContent(Context mContext){
        // Cleared first, so a failed fetch is not logged with the previous run's value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("updateRequired", false).commit();
        /*
         * Get the first saved location
         */

        ArrayList<Location> mLocationList = ((WeatherWhiskersApplication)mContext.getApplicationContext()).getAllLocationList(true);

        if (mLocationList != null && mLocationList.size() != 0) {
            Location mLocation = mLocationList.get(0);
            String urlRequest = null;
            if (mLocation.hasGeolocation()) {
                mLocation.setLocationType(LocationType.CURRENT);
                urlRequest = mContext.getResources().getString(R.string.weather_blink_url) + mLocation.getLatitude() + "," + mLocation.getLongitude();
            } else {
                urlRequest = mContext.getResources().getString(R.string.weather_blink_url) + Uri.encode(mLocation.getName());
            }

            JSONObject responseObj = NetworkUtility.httpGetResponse(urlRequest);
            
            if (responseObj != null) {
                try {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor mEditor = prefs.edit();

                    long retrieved = responseObj.getLong("retrieved");
                    
                    long lastRetrieved = prefs.getLong("lastRetrieved",0);
                    if (retrieved > lastRetrieved){
                        mEditor.putBoolean("updateRequired", true);
                        mEditor.putLong("lastRetrieved", retrieved);
                    }else{
                        mEditor.putBoolean("updateRequired", false);
                    }
                    
                    JSONObject jsonLocation = responseObj.getJSONObject("location");
                    jsonLocation.getString("display");
                    
                    int tzOffset = jsonLocation.getInt("tzOffset");
          
                    JSONArray forecastArray = responseObj.getJSONArray("forecast");
                    if (forecastArray != null) {                
                        JSONObject currentForecast = forecastArray.getJSONObject(0);
                        
                        currentForecast.accumulate("tzOffset", tzOffset);
                        mEditor.putString("widget_forecast", currentForecast.toString());

                        // The retrieval flags are committed only together with the forecast; a
                        // missing "forecast" array discards them.
                        mEditor.commit();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        }               

    }


}
