/*
 * Fetches the pack configuration on a background thread and caches it. doInBackground picks the
 * config URL by the device's A/B test group and requests it with GET. It then stores the
 * response's packs array and the current pack version in preferences and refreshes the pack list.
 * It returns the URL only when all of that succeeded. onPostExecute, on the main thread, saves
 * that URL as config_pack_url, so a failed request, null response or missing packs array leaves
 * the previous URL and cached packs in place.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvaren.lib.ABTesting;
import com.telvaren.lib.Consts;
import com.telvaren.lib.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskGetConfigPackUrl extends AsyncTask<Void, Void, String> {
    private static final String TAG = "WeatherWhiskersAsyncTaskGetConfigPackUrl";

    private ABTesting abTest;

    public AsyncTaskGetConfigPackUrl() {
        // The tester is built when the task is constructed, and its group is queried later, in
        // doInBackground.
        abTest = new ABTesting(WeatherWhiskersApplication.getAppInstance());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String configUrl;
        JSONParser jParser = new JSONParser();
        JSONObject responseObj;
        List<NameValuePair> urlParams;

        // Check A/B test group and retrieve appropriate config file url
        if (abTest.getTestGroup() == Consts.B_Group) {
            configUrl = WeatherWhiskersApplication.getAppInstance().getResources().getString(R.string.group_b_pack_config_url);
        } else {
            configUrl = WeatherWhiskersApplication.getAppInstance().getResources().getString(R.string.group_a_pack_config_url);
        }
        Log.e(TAG, "DODSON Updating ConfigPackUrl");

        // If there is a problem with the URL, abort without storing anything.
        try {
            urlParams = new ArrayList<NameValuePair>();
            // An empty parameter list sends the GET with no extra parameters.
            responseObj = jParser.makeHttpRequest(configUrl, "GET", urlParams);

            if (responseObj == null) {
                Log.d("Get Pack Config", "URL problems, json is null");
                return null; // Null will abort
            }
        } catch (Exception e) {
            Log.d("Get Pack Config", "Exception requesting URL");
            return null; // Null will abort
        }

        // A response without a "packs" array throws JSONException; nothing is cached, and null
        // is returned so the URL is not saved.
        if (responseObj != null) {
            try {
                // use SharePreference to keep packConfig info
                SharedPreferences prefs = WeatherWhiskersApplication.getAppInstance()
                        .getSharedPreferences("config_pack_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = prefs.edit();
                // getJSONArray runs before putString, so a missing array throws before anything is
                // written to either preferences file.
                mEditor.putString("packs", responseObj.getJSONArray("packs").toString());
                mEditor.commit();
                SharedPreferences packPrefs = PreferenceManager.getDefaultSharedPreferences(
                        WeatherWhiskersApplication.getAppInstance());
                SharedPreferences.Editor packEditor = packPrefs.edit();
                // The version comes from OnlineVersionCheck's static field, so this records
                // whatever value that field holds when the task runs.
                packEditor.putInt("packLatestVersion", OnlineVersionCheck.packLatestVersion).commit();
                // Runs after both commits, so the pack list is rebuilt only once the new packs
                // string is saved.
                Packs.updatePackList();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return configUrl;
    }


    @Override
    protected void onPostExecute(String configUrl) {
        super.onPostExecute(configUrl);
        // A null result means failure, so the stored URL changes only after a successful fetch and
        // cache.
        if (configUrl != null) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(WeatherWhiskersApplication.getAppInstance());
            mPreferences.edit().putString("config_pack_url", configUrl).commit();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
