/*
 * Shows the temperature and a commentary line for the first saved location as an ongoing
 * notification, refreshed about every 30 minutes while the NotificationTemp preference is on.
 * onStartCommand starts a worker thread that runs run(). run() checks the preference, calls
 * getNewContent, sets an RTC_WAKEUP alarm to start the service again, then stops the service.
 * getNewContent fetches the forecast JSON and records in shared preferences whether it is newer
 * than the last one, along with the first forecast entry. It then picks an asset from the matching
 * Condition and posts the notification under NOTIFICATION_ID. Static fields keep the last
 * Condition, asset list, asset and notification manager between calls.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.format.Time;
import android.util.TypedValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersNotificationTempService extends Service implements
		Runnable {
	
	private static ArrayList<Asset> mAssetsList;
	private static Condition con = null;
	private static Asset mAsset;
	/**
	 * Index of the asset taken from the Condition's list; getNewContent posts nothing when it
	 * falls outside that list.
	 */
	private static int mAssetIndex = 0;
	private static NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 144;
	/**
	 * Shifts a temperature into an index of the notification_temps array, so -5 degrees maps to
	 * index 55 and 72 degrees to index 132.
	 */
	private static final int NOTIFICATION_TEMP_OFFSET = 60;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		new Thread(this).start();
		// START_STICKY_COMPATIBILITY means the work is not redelivered; the alarm set in run()
		// drives the next refresh.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean notificationTemp = sharedPref.getBoolean("NotificationTemp", false);
		
		// When the preference is off, no alarm is set, so the refresh cycle ends until the service
		// is started again.
		if (notificationTemp) {
			// Grab data from network and build notification
			getNewContent(this);
	
			// Queue ourselves to run again later
			Intent nextUpdateIntent = new Intent();
			nextUpdateIntent.setClass(this,
					WeatherWhiskersNotificationTempService.class);
	
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					nextUpdateIntent, 0);
			Time time = new Time();
			long currentTime = System.currentTimeMillis();
			time.set(currentTime + 30 * 60 * 1000); // 30 minutes from now
			// Adds 30 minutes to the current time and converts it back to epoch milliseconds for
			// the alarm.
			long updateTime = time.toMillis(true);
	
			// Schedule ourselves to run again later
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime, pendingIntent);

		}

		// Stops the service from the worker thread once the work and scheduling are done; the
		// pending alarm restarts it later.
		this.stopSelf();
	}

	/**
	 * Static so it can be called with any Context; it shares the static Condition and asset fields
	 * with every other caller.
	 */
	public static void getNewContent(Context mContext) {

		/*
		 * Get the first saved location
		 */
		ArrayList<Location> mLocationList = ((WeatherWhiskersApplication) mContext
				.getApplicationContext()).getAllLocationList(true);

		if (mLocationList != null && mLocationList.size() != 0) {
			Location mLocation = mLocationList.get(0);
			String urlRequest = null;
			// Geolocated entries query by "lat,lon"; others by the URL-encoded name.
			if (mLocation.hasGeolocation()) {
				mLocation.setLocationType(LocationType.CURRENT);
				urlRequest = mContext.getResources().getString(
						R.string.weather_blink_url)
						+ mLocation.getLatitude()
						+ ","
						+ mLocation.getLongitude();
			} else {
				urlRequest = mContext.getResources().getString(
						R.string.weather_blink_url)
						+ Uri.encode(mLocation.getName());
			}
			JSONObject responseObj = NetworkUtility.httpGetResponse(urlRequest);

			if (responseObj != null) {
				try {
					int temp = -1000;
					long date = 0;
					String conditions = "Unknown";
					String currentConditions = "Unknown";

			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			        SharedPreferences.Editor mEditor = prefs.edit();
			        
					// retrieved is compared with the last stored value: with lastRetrieved 100, a
					// response of 120 sets updateRequired and stores 120, while a response of 100
					// only clears updateRequired.
					long retrieved = responseObj.getLong("retrieved");
					
			        long lastRetrieved = prefs.getLong("lastRetrieved",0);
			        if (retrieved > lastRetrieved){
			            mEditor.putBoolean("updateRequired", true);
			            mEditor.putLong("lastRetrieved", retrieved);
			        }else{
			            mEditor.putBoolean("updateRequired", false);
			        }
			        
					JSONObject jsonLocation = responseObj
							.getJSONObject("location");
					String displayName = jsonLocation.getString("display");

					int tzOffset = jsonLocation.getInt("tzOffset");

					JSONArray forecastArray = responseObj
							.getJSONArray("forecast");

					if (forecastArray != null) {
			            int mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);
						JSONObject currentForecast = forecastArray.getJSONObject(0);
						
						// Copies the location's tzOffset into the forecast entry so the saved
						// widget_forecast JSON carries it.
						currentForecast.accumulate("tzOffset", tzOffset);
						temp = currentForecast.getInt("temperature");
						date = currentForecast.getLong("date");
						conditions = currentForecast.getString("conditions");
						currentConditions = currentForecast
								.getString("currentConditions");
						mEditor.putString("widget_forecast", currentForecast.toString());
						// Commits the editor, including the updateRequired and lastRetrieved
						// changes made above, only when this branch runs.
						mEditor.commit();
						// Converts the raw temperature to the user's unit and back to an int,
						// which the title and the icon index both use.
						temp = Integer.parseInt(ForecastUtility.formatTemp(temp, mUnits));
					}

					// An empty current-conditions string falls back to the general forecast
					// conditions.
					if (currentConditions.equals("")) {
						currentConditions = conditions;
					}

					con = Condition.getConditionByNameTempDate(currentConditions,
							temp, date, tzOffset);

					mAssetsList = con.getAssetsList();
					if ((mAssetIndex < mAssetsList.size()) && (mAssetIndex >= 0)) {
						mAsset = con.getAssetByIndex(mAssetIndex);

						String commentary = mAsset.getCommentary();
						String symbolFont = mAsset.getSymbolFont();
						// Drops the first three characters of the asset's symbol name to form a
						// drawable resource name.
						symbolFont = symbolFont.substring(3);
						
						mNotificationManager = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// The PendingIntent to launch our activity if the user selects this notification
						PendingIntent mContentIntent = 
								PendingIntent.getActivity(mContext, 0,
										new Intent(mContext, WeatherWhiskersMainActivity.class), 0);
					
					TypedArray imgs = mContext.getResources().obtainTypedArray(R.array.notification_temps);       

					// Looks up the drawable by name at run time, so the name must match a drawable
					// bundled in the package.
					int resID = mContext.getResources().getIdentifier(symbolFont , "drawable", mContext.getPackageName());
					Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);
					
					// Converts 24 dp to pixels for the current screen density, used for both sides
					// of the large icon.
					float width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mContext.getResources().getDisplayMetrics());
					float height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mContext.getResources().getDisplayMetrics());

					BitmapDrawable largeImage = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(bitmap, Math.round(width_px), Math.round(height_px), true));
						NotificationCompat.Builder mBuilder =
						        new NotificationCompat.Builder(mContext)
						        .setSmallIcon(imgs.getResourceId(temp + NOTIFICATION_TEMP_OFFSET, 0))
						        .setContentTitle(Html.fromHtml(Integer.toString(temp) + "˚") + " - " + commentary)
						        .setStyle(new NotificationCompat.BigTextStyle()
					        .bigText(displayName))
					        .setLargeIcon(largeImage.getBitmap())
							.setOngoing(true);
						// Releases the TypedArray after the icon id is read, as TypedArray
						// requires.
						imgs.recycle();

						mBuilder.setContentIntent(mContentIntent);
						// Issue the notification here.
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
										
				} catch (JSONException e) {
					// A missing or mistyped JSON field ends the update here, so no notification is
					// posted for that run.
					e.printStackTrace();
				}
			}
		}
	}

}
