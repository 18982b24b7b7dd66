package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;
import com.telvaren.lib.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the version endpoint once per call, records launch count and first-launch time in the
 * "CheckVersion" preferences, and may show an update popup or start a pack config refresh.
 */
public class OnlineVersionCheck {
	
	// tag used for the test log
	private static String TAG = "OnlineVersionCheck";
	
	// {'success', 'versionCheck'}
	private static final String TAG_SUCCESS = "success";			
	private static final String TAG_VERSION = "versionCheck";		
	private static final String TAG_APP_VERSION = "version";
	private static final String TAG_PACK_VERSION = "packVersion";
	private static final String TAG_FORCE = "force";
	private static final String TAG_DISPLAY_MSG = "displayMsg";
	private static final String TAG_TITLE = "title";
	private static final String TAG_YES_BUTTON = "yesButton";
	private static final String TAG_NO_BUTTON = "noButton";
	
    // url to check the version
    private static String url_version;
    
    // The number of launches before the popup may be shown.
    private static final int LAUNCHES_UNTIL_PROMPT = 1;
    
    // values received from the version check
	public static int latestVersion = 0;
	/**
	 * These statics are overwritten by each successful check and stay at their previous values if
	 * the request or parsing fails.
	 */
	public static int packLatestVersion = 0;
	public static String displayMsg = "";
	public static String title = "New Version";
	public static String yesButton = "Yes";
	public static String noButton = "No";
	private final Context mContext;
	long launch_count;
	Long date_firstLaunch;
	int currentVersion;
	// Static like latestVersion, so a later check that parses no entry still has the pair.
	static Boolean forceDownload;
	TestLog testLog;
	private MMUnifiedLogging unifiedLog;
	
	// JSON Parser object
	JSONParser jParser = new JSONParser();
	int daysToWait = 14;
	
	// initialize the json version array objects
	JSONArray version = null;
	
	/**
	 * constructor to initialize the version checking.
	 * @param context
	 * @param url: the url to check the version
	 */
	public OnlineVersionCheck(Context context, String url){
		
		mContext = context;
		url_version = url;
		testLog = new TestLog(TAG);
		unifiedLog = ((WeatherWhiskersApplication) mContext.getApplicationContext()).getUnifiedLog();
	}
	
	/**
	 * This is the main method that starts the version checking. 
	 * @param from: unused
	 */
	public void getVersion(int from){
		
		/** Only prompt about a new version every daysToWait days **/
		SharedPreferences prefs = mContext.getSharedPreferences("CheckVersion", Context.MODE_PRIVATE);
		// A stored "WaitLonger" of true doubles the wait, so once the user has pressed No the
		// popup comes back only after 28 days.
		if (prefs.getBoolean("WaitLonger", false)) {
			daysToWait = daysToWait * 2;
		}
		SharedPreferences.Editor editor = prefs.edit();
	
        // The launch count is bumped and committed before the network task starts, so
        // onPostExecute always sees this launch included.
        launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count).commit();

        // Get date of first launch
        date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero marks "never stored"; the first call records the current time, and the prompt timer
        // counts from it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch).commit();
        }
        
		// start async task with server
        AndroidUtils.executeAsyncTask(new CheckVersion());
	}
	
	/**
	 * Checks the latest available version from the server.
	 */
	class CheckVersion extends AsyncTask<String, String, String> {
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		/**
		 * getting the version info from url
		 * 
		 * @param args
		 * @return null
		 */
		@Override
		protected String doInBackground(String... args) {
			
			testLog.Log("PackUpdateTracker 2 inside of OnlineVersionCheck! w/ url = " + url_version);
			// Building Parameters
			JSONObject json = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				// A null reply or any thrown exception ends the task early; onPostExecute then
				// runs with the values left from the previous check.
				json = jParser.makeHttpRequest(url_version, "GET", params);
				if (json == null) {
					Log.d("CheckVersion", "URL problems, json is null");
					return null;
				}
			} catch (Exception e) {
				Log.d("CheckVersion", "Exception requesting URL");
				return null;
			}
			
			// print out json reply to check what is received.
			Log.d("CheckVersion", "Version: " + json.toString());
	
			// try to parse the json
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// Only success == 1 updates the fields; any other value leaves them unchanged.
				if (success == 1) {
					
					// successfully received version details
					version = json.getJSONArray(TAG_VERSION); // JSON Array
					testLog.Log("versionCheck JSON = " + version);
					
					// loop through all entries
					for (int i = 0; i < version.length(); i++) {
						
						JSONObject c = version.getJSONObject(i);
						
						// Storing values
						String appVersion = c.getString(TAG_APP_VERSION);
						String packVersion = c.getString(TAG_PACK_VERSION);
						String force = c.getString(TAG_FORCE);
						displayMsg = c.getString(TAG_DISPLAY_MSG);
						title = c.getString(TAG_TITLE);
						yesButton = c.getString(TAG_YES_BUTTON);
						noButton =  c.getString(TAG_NO_BUTTON);
						// A non-numeric "version" or "packVersion" throws NumberFormatException,
						// which the JSONException catch does not handle.
						latestVersion = Integer.parseInt(appVersion);
						packLatestVersion = Integer.parseInt(packVersion);
						// Boolean.valueOf gives true only for "true" in any case; any other string
						// counts as not forced.
						forceDownload = Boolean.valueOf(force);
					}
				}
			}catch (JSONException e) {
				Log.d("CheckVersion", "Exception getting version");
			}
			
	    	return null;
		}
	
		/**
		 * After completing background task
		 * @param result
		 */
		@Override
		protected void onPostExecute(String result) {
			
			SharedPreferences prefs = mContext.getSharedPreferences("CheckVersion", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
        	
        	// get the current version that we have from the app's package info.
        	try{
        		currentVersion=mContext.getPackageManager().getPackageInfo(mContext.getString(R.string.app_pname), 0).versionCode;
	        }catch(Exception e){
	        	Log.d("VesionChecker", "App Package Name does not exist");	 
	        	// With the package not found the current version is taken as 9000, so only a
	        	// server version above 9000 triggers the popup.
	        	currentVersion = 9000;
	        }
			if(latestVersion > currentVersion){
				testLog.Log("latestVersion > currentVersion");
				// forceDownload is set with latestVersion inside the parse loop.
				if (forceDownload) {
					lanuchAlert(true);
				} else {
					if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
						testLog.Log("System.currentTimeMillis() = " + System.currentTimeMillis());
						testLog.Log("date_firstLaunch = " + (date_firstLaunch + 1000 * 60));
						// The product is a long, so the 28 days of WaitLonger do not overflow.
						if (System.currentTimeMillis() >= date_firstLaunch + (daysToWait * 24L * 60 * 60 * 1000)) { // days to wait in milliseconds
							// The first-launch time is reset when the popup shows, so the next
							// non-forced prompt waits a full interval again.
							date_firstLaunch = System.currentTimeMillis();
							editor.putLong("date_firstlaunch", date_firstLaunch).commit();
							lanuchAlert(false);
						}
					}
				}
			}else{
				testLog.Log("latestVersion !> currentVersion");
			}
			// check if the package version is different then execute the tracker.
			SharedPreferences packPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			// The stored pack version is compared but not written here, so the config pack task
			// started below runs on each check until the stored value catches up.
			if(packLatestVersion > packPrefs.getInt("packLatestVersion", 0)){
				testLog.Log("needs new version");
				testLog.Log("PackUpdateTracker 3 NewVersion Available w/ old =" + packPrefs.getInt("packLatestVersion",0) + "  and new = " + packLatestVersion);
				AndroidUtils.executeAsyncTask(new AsyncTaskGetConfigPackUrl());
			}else{
				testLog.Log("has newest version");
			}
		}
	}
	
	
	/**
	 * Shows the popup asking the user to update the app.
	 * @param force
	 */
	private void lanuchAlert(final boolean force){
		
		SharedPreferences prefs = mContext.getSharedPreferences("CheckVersion", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		testLog.Log("inside of launchAlert");
    	final Map<String, String> myParam = new HashMap<String, String>();
    	
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(title);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setMessage(
				displayMsg);
		
		alertDialog.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
                    // Updating clears the declined state.
                    editor.putBoolean("WaitLonger", false);
                    editor.commit();
				}
				if (!WeatherWhiskersApplication.testVersion) {
		    		myParam.put("label", "UpdateVersionPopup");
		    		myParam.put("type", "yes");
		    		unifiedLog.logEvent(mContext, "UIControl", myParam);
				}
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.market_url))));
			}
		});
		
		alertDialog.setNegativeButton(noButton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			
				if (!WeatherWhiskersApplication.testVersion) {
		    		myParam.put("label", "UpdateVersionPopup");
		    		myParam.put("type", "no");
		    		unifiedLog.logEvent(mContext, "UIControl", myParam);
				}
				// Only a non-forced popup records WaitLonger; a declined forced popup leaves the
				// preference as it was.
				if (!force) {
					if (editor != null) {
						editor.putBoolean("WaitLonger", true);
						editor.commit();
					}
				}
			}
		});
		
		alertDialog.show();
	}
}
