/*
 * Refreshes the app's weather-condition configuration from a remote JSON source and reschedules
 * itself about once a day. Each start command spawns a worker thread. That thread runs
 * checkAndUpdateConfiguration, sets an alarm to restart the service one day later, then stops the
 * service. The check reads the config URL from default preferences and writes the main pack's
 * conditions and timestamps into the private "config_file" preferences. Each pack's condition
 * array is collected as a string in the static conditionSet, which extraConfigs fills in for packs
 * beyond the first. The update broadcast goes out only if rebuilding the condition list reports
 * success.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersConfigurationService extends Service implements Runnable {
    private static final String TAG = "WeatherWhiskersConfigurationService";
    /**
     * Replaced on every start command; extraConfigs logs through it, so it must be set before that
     * method runs.
     */
    public static TestLog testLog;

    /**
     * Shared by both static methods and holds one JSON array string per pack, main pack first.
     * Being a set, two packs with identical condition arrays collapse into one entry.
     */
    public static Set<String> conditionSet = new HashSet<String>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "service onStart()");
        testLog = new TestLog(TAG);
        // Android does not allow network requests on the main thread, so the check and the
        // rescheduling run on a new thread.
        new Thread(this).start();
        // START_STICKY_COMPATIBILITY means the system may restart the service after a kill without
        // redelivering the intent.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start commands.
        return null;
    }

    @Override
    public void run() {
        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "thread run()");
        checkAndUpdateConfiguration(this);

        Intent nextUpdateIntent = new Intent();
        nextUpdateIntent.setClass(this, WeatherWhiskersConfigurationService.class);
        // Request code 0 with the same explicit class gives a matching PendingIntent on every run,
        // so the alarm set below replaces any earlier one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                nextUpdateIntent, 0);

        Time time = new Time();
        long nowInMillis = System.currentTimeMillis();
        // The target is the current time plus one day, so a run at 08:00 schedules the next for
        // about 08:00 the following day.
        time.set(DateUtils.DAY_IN_MILLIS + nowInMillis);
        long nextUpdateTimes = time.toMillis(true);

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time to restart the service, which
        // repeats the whole cycle.
        alarm.set(AlarmManager.RTC_WAKEUP, nextUpdateTimes, pendingIntent);
        // The service ends once the thread's work is done; the pending alarm is what brings it
        // back.
        this.stopSelf();
    }

    /**
     * Synchronized on the class so concurrent callers cannot interleave clearing and refilling the
     * static conditionSet. With no config_url saved, the method does nothing.
     */
    public static synchronized void checkAndUpdateConfiguration(Context mContext) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String configUrl = mPrefs.getString("config_url", null);
        if (configUrl != null) {
            JSONObject responseObj = NetworkUtility.httpsGetResponse(configUrl);
            try {
                if (responseObj != null) {
                    int statusCode = responseObj.getInt("status_code");
                    if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "statusCode:" + statusCode);
                    if (statusCode == 200) {
                        SharedPreferences prefs = mContext.getSharedPreferences("config_file", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = prefs.edit();
                        String id = responseObj.getString("id");
                        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "configuraion file id#:" + id);
                        // A deprecated file is never applied; instead a new config URL is
                        // requested at most twice. A count of 0 or 1 is raised and a request
                        // starts, while a count of 2 stops further requests.
                        if (responseObj.has("deprecated") && responseObj.getBoolean("deprecated")) {
                            if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "config file has been deprecated, need to request a new one.");
                            int ccsRetryCount = mPrefs.getInt("ccs_retry_count", 0);
                            if (ccsRetryCount < 2) {
                                ccsRetryCount++;
                                mPrefs.edit().putInt("ccs_retry_count", ccsRetryCount).commit();
                                new AsyncTaskGetConfigUrl().execute();
                            }
                        } else {
                            long updated = responseObj.getLong("updated");
                            long lastUpdated = prefs.getLong("lastUpdated", 0);
                            if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "updated:" + updated + ",lastUpdated:" + lastUpdated);
                            // A timestamp that is newer than or equal to the stored one applies
                            // the update. With lastUpdated at 200, an updated value of 150 is
                            // skipped unless a pack change forces it, while 200 or 300 is applied.
                            // lastUpdated defaults to 0, so the first fetch with a non-negative
                            // timestamp applies.
                            if (updated < lastUpdated && !Packs.getNeedToUpdatePack()) {
                                mEditor.putBoolean("updateRequired", false);
                                mEditor.commit();
                            } else {
                                // Starting from an empty set keeps arrays from an earlier fetch
                                // out of the new snapshot.
                                conditionSet.clear();
                                Packs.setNeedToUpdatePack(false);
                                mEditor.putBoolean("updateRequired", true);
                                mEditor.putLong("lastUpdated", updated);
                                JSONArray conditions = responseObj.getJSONArray("conditions");
                                mEditor.putString("conditions", conditions.toString());
                                conditionSet.add(conditions.toString());

                                // fetch the conditions of every additional pack
                                if(Packs.currentPacks.size() > 1) extraConfigs(Packs.currentPacks.size()-1);

                                // The set is saved only after extraConfigs has added the other
                                // packs' arrays, so the stored set covers the main pack plus every
                                // extra pack that fetched successfully.
                                mEditor.putStringSet("conditionsArray", conditionSet);
                                mEditor.commit();
                                // Listeners hear about the change only when rebuilding the
                                // condition list reports success.
                                if(Condition.updateConditionList()) {
                                    mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_CONFIGURATION_UPDATED));
                                }

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped field abandons the update, and editor changes not yet
                // committed are not persisted.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches conditions for packs 1 to extraPackAmount; a pack whose fetch fails is simply absent
     * from conditionSet.
     */
    public static void extraConfigs(int extraPackAmount) {
        // Both URLs are declared outside the loop and are reassigned only on some paths, so a
        // value set for one item stays in place for later items until it is replaced.
        String configUrl = "";
        String backUpUrl ="";

        testLog.Log("Inside updating conditions - extraConfigs with amount = " + extraPackAmount);

        // The loop starts at 1 because index 0 is the main pack, which the caller has already
        // handled. For example, an amount of 2 visits items 1 and 2.
        for( int item = 1; item <= extraPackAmount; item++) {

            //----BACKUPS START
            if (Packs.currentPacks.get(item).equals("Movies")) backUpUrl = "https://config.appcdn.example//1_34.json";
            else if (Packs.currentPacks.get(item).equals("Masterpieces")) backUpUrl = "https://config.appcdn.example//1_38.json";
            //----BACKUPS END

            String ccsRequestUrlStr = AsyncTaskGetConfigUrl.getCCSRequestUrl(Packs.currentPacks.get(item));

            testLog.Log("Inside updating conditions - extraConfigs with item = " + item);
            testLog.Log("Inside updating conditions - extraConfigs with configUrl = " + ccsRequestUrlStr);

            // The first request asks for the pack's config URL. A non-200 status, a JSON error or
            // no response at all falls back to the pack's backup URL.
            JSONObject responseObj = NetworkUtility.httpGetResponseWithHeader(ccsRequestUrlStr);
            if (responseObj != null) {
                try {
                    if (responseObj.has("status_code")) {
                        int status = responseObj.getInt("status_code");
                        if(status == 200) {
                            if(responseObj.has("url")) {
                                configUrl = responseObj.getString("url");
                            }
                        } else {
                            configUrl = backUpUrl;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    configUrl = backUpUrl;
                }
            } else {
                configUrl = backUpUrl;
            }

            // The second request fetches the pack's config itself from whichever URL was chosen
            // above.
            JSONObject responseObjUrl= NetworkUtility.httpsGetResponse(configUrl);
            testLog.Log("Inside updating conditions 2st configUrl = " + configUrl);

            if (responseObjUrl != null) {
                try {
                    int statusCode = responseObjUrl.getInt("status_code");
                    if (statusCode == 200) {
                        JSONArray conditions = responseObjUrl.getJSONArray("conditions");
                        // The array is stored as its string form, the same form the caller uses
                        // for the main pack's array.
                        conditionSet.add(conditions.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
