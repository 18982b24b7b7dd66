/*
 * Background service that refreshes the ad list and then reschedules itself. Each start command
 * runs run() on a new thread. run() calls getNewAds, sets an RTC_WAKEUP alarm that restarts this
 * service about a day later, and stops the service. getNewAds fetches a JSON ad list and, when it
 * is new enough, stores each entry under index-suffixed keys in the "ad_units" preferences, then
 * calls AdsUnit.updateAdsUnit.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.text.format.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersAdsUpdateService extends Service implements Runnable {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Every start command spawns its own thread, so overlapping starts can fetch and write
		// concurrently.
		Thread thread = new Thread(this);
		thread.start();
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void run() {

		getNewAds(this);

        Intent nextUpdate = new Intent();
		nextUpdate.setClass(this, WeatherWhiskersAdsUpdateService.class);
		// Request code 0 with no flags yields an equal PendingIntent each time, so alarm.set
		// replaces the pending alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, nextUpdate, 0);

		// schedule the next refresh one day from now
		Time time = new Time();
		long currentTimeInMillis = System.currentTimeMillis();
		// Adds one day; the Time round trip with toMillis(true) keeps the instant unchanged.
		time.set(currentTimeInMillis + DateUtils.DAY_IN_MILLIS);
		long nextUpdateTimes = time.toMillis(true);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		alarm.set(AlarmManager.RTC_WAKEUP, nextUpdateTimes, pendingIntent);
		// Stops the service once the alarm is set; the alarm then starts it again.
		stopSelf();
	}

	/**
	 * Is static and needs only a Context, so it can run outside this service. A null response, a
	 * status other than 200, or a JSONException leaves stored ads unchanged.
	 */
	public static void getNewAds(Context mContext){
		String url = "https://content.example/mobile_weather/android_ads_api2.txt";

		JSONObject response = NetworkUtility.httpsGetResponse(url);

		if (response != null) {
			try {

				int status_code = response.getInt("status_code");

				if (status_code == 200) {

					SharedPreferences prefs = mContext.getSharedPreferences("ad_units", Context.MODE_PRIVATE);
					SharedPreferences.Editor mEditor = prefs.edit();

					long updated = response.getLong("updated");
					long lastUpdated = prefs.getLong("lastUpdated", 0);

					// Uses >= so an equal timestamp still rewrites the entries; on the first run
					// lastUpdated defaults to 0.
					if (updated >= lastUpdated) {
						mEditor.putBoolean("updateRequired", true);
						mEditor.putLong("lastUpdated", updated);
						JSONArray adsArray = response.getJSONArray("ads");
						int numOfAds = adsArray.length();

				  		mEditor.putInt("num_of_ads", numOfAds);

						// Each entry i writes keys such as type0, app_id0, link0, img0 and title0.
						// Readers should bound indexes by num_of_ads, because keys from an
						// earlier, longer list, or fields an entry omits, keep their old values.
						for (int i=0; i<numOfAds; i++){
							JSONObject adUnit = adsArray.getJSONObject(i);
							if (adUnit.has("type")){
								String type = adUnit.getString("type");
								mEditor.putString("type"+i, type);

								if (type != null && type.equals("app download")){
									if (adUnit.has("app_id")){
										String appId = adUnit.getString("app_id");
										mEditor.putString("app_id"+i, appId);
									}
									if (adUnit.has("link")){
										String link = adUnit.getString("link");
										mEditor.putString("link"+i, link);
									}
								} else if (type != null && type.equals("buy cats")) {
									if (adUnit.has("sku")){
										String sku = adUnit.getString("sku");
										mEditor.putString("sku"+i, sku);
									}
								}
							}

							if (adUnit.has("img")){
								String img = adUnit.getString("img");
								mEditor.putString("img"+i, img);
							}

							if (adUnit.has("title")){
								String title = adUnit.getString("title");
								mEditor.putString("title"+i, title);
							}
						}

				  		// Commit runs only after the whole array is parsed, so a JSONException
				  		// midway saves none of the new entries.
				  		mEditor.commit();

						AdsUnit.updateAdsUnit();

					} else {

						mEditor.putBoolean("updateRequired", false);
						mEditor.commit();

					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
