/*
 * Resolves the configuration URL in the background. It builds a request URL from device and locale
 * details and fetches a JSON reply. It takes the "url" field when status_code is 200, and a
 * device-specific backup URL when there is no reply, the JSON fails to parse, or another status is
 * returned. On the UI thread, a non-null result is stored under "config_url" and
 * WeatherWhiskersConfigurationService is started. Most outcomes also set or clear the shared
 * "ccs_response_error" preference flag, and each failure logs an error event through the unified
 * logger.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskGetConfigUrl extends AsyncTask<Void, Void, String> {

    private static final String TAG = "AsyncTaskGetConfigUrl";
    /**
     * Holds the request URL built by the most recent doInBackground so other classes can read it;
     * it stays null until one has run.
     */
    public static String ccsRequestUrlStrSTATIC;
    /**
     * Static, so each new instance replaces it; all the flag helpers write through this field.
     */
    private static SharedPreferences mPrefs;
    static TestLog testLog;
    private MMUnifiedLogging unifiedLog;

    /**
     * Reads preferences, the logger and a new TestLog from the application instance, so the
     * application must exist before this task is constructed.
     */
    public AsyncTaskGetConfigUrl() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(WeatherWhiskersApplication.getAppInstance());
        unifiedLog = WeatherWhiskersApplication.getAppInstance().getUnifiedLog();
        testLog = new TestLog(TAG);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask " + TAG + " onPreExecute");
    }

    @Override
    protected String doInBackground(Void... params) {
        // Passing null lets getCCSRequestUrl pick the first current pack, or "Original" when there
        // is none.
        String ccsRequestUrlStr = getCCSRequestUrl(null);
        ccsRequestUrlStrSTATIC = ccsRequestUrlStr;
        String configUrlStr = null;
        if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "ccs request url: " + ccsRequestUrlStr);
        if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "get config url from ccs ...");

        JSONObject responseObj = NetworkUtility.httpGetResponseWithHeader(ccsRequestUrlStr);
        if (responseObj != null) {
            try {
                if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "ccs response:" + responseObj.toString(1));

                // When status_code is missing, configUrlStr stays null, no flag is touched, and
                // onPostExecute does nothing.
                if (responseObj.has("status_code")) {
                    int statusCode = responseObj.getInt("status_code");
                    if (statusCode == 200) { // ccs response is OK

                        if(responseObj.has("id"))
                            responseObj.getString("id");

                        if (responseObj.has("updated")) {
                            responseObj.getLong("updated");
                        }

                        // A 200 reply without "url" also leaves the result null, so no config URL
                        // is saved, though the error flag may still be reset below.
                        if(responseObj.has("url")) {
                            configUrlStr = responseObj.getString("url");
                            testLog.Log(TAG + " w/ ccs = " + ccsRequestUrlStr);
                            testLog.Log(TAG + " w/ URL = " + configUrlStr);
                        }


                        // check for error
                        if(responseObj.has("error") && responseObj.getBoolean("error")) {
                            String errorString = responseObj.getString("error");
                            flagCCSError(errorString);
                        } else {
                            // Clears a flag left by an earlier failed run once a 200 reply carries
                            // no error.
                            resetCCSError();
                        }

                    } else { // ccs response contains error status code
                        configUrlStr = getBackupRequestUrl();
                        flagCCSError(statusCode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                configUrlStr = getBackupRequestUrl();
                flagCCSError();
            }
        } else { // no response from ccs
            flagCCSError();
            if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "null response");
            configUrlStr = getBackupRequestUrl();
        }
        return configUrlStr;
    }

    @Override
    protected void onPostExecute(String configUrl) {
        super.onPostExecute(configUrl);

        if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "configUrl:" + configUrl);
        // A null result skips both the save and the service start, so the previously stored
        // config_url stays in place.
        if (configUrl != null) {
            SharedPreferences mPreferences = PreferenceManager.
                    getDefaultSharedPreferences(WeatherWhiskersApplication.getAppInstance());
            // commit writes synchronously, so the value is stored before startService is called.
            mPreferences.edit().putString("config_url", configUrl).commit();
            Context context = WeatherWhiskersApplication.getAppInstance();
            Intent intent = new Intent(context, WeatherWhiskersConfigurationService.class);
            context.startService(intent);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Returns a backup config url used when ccs server is down or there is no response from ccs
     *
     */
    private static String getBackupRequestUrl(){
        // Aspect and category are joined with no separator, so the file name changes with both
        // screen shape and size class.
        return "https://assets.example/images/ccs/config/ccssample_"
                + DeviceUtility.getScreenAspect() + DeviceUtility.getScreenCategory() + ".json";
    }

    /**
     * Flags a a ccs response error by saving it in preference
     *
     */
    private void flagCCSError() {
        // Used for a missing reply or a JSON parse failure; the logged errorCode is the fixed text
        // NetworkError.
        mPrefs.edit().putBoolean("ccs_response_error", true).commit();

        Map<String,String> errorMap = new HashMap<String,String>();
        errorMap.put("errorCode", "NetworkError");
        errorMap.put("errorMessage", "no reponse from cat content server");
        unifiedLog.logEvent(WeatherWhiskersApplication.getAppInstance(), "Error", errorMap);
    }

    /**
     * Flags a error in the ccs response by saving it in preference
     *
     */
    private void flagCCSError(String errorMsg) {
        mPrefs.edit().putBoolean("ccs_response_error", true).commit();

        Map<String,String> errorMap = new HashMap<String,String>();
        // The error field's own text becomes the logged errorCode.
        errorMap.put("errorCode", errorMsg);
        errorMap.put("errorMessage", "reponse from cat content server contains error.");
        unifiedLog.logEvent(WeatherWhiskersApplication.getAppInstance(), "Error", errorMap);
    }

    /**
     * Flags a error in the ccs response by saving it in preference
     *
     */
    private void flagCCSError(int statusCode) {
        mPrefs.edit().putBoolean("ccs_response_error", true).commit();

        Map<String,String> errorMap = new HashMap<String,String>();
        // A 404 status, for example, is logged with errorCode "NetworkError(404)".
        errorMap.put("errorCode", "NetworkError(" + statusCode + ")");
        errorMap.put("errorMessage", "error status code shows in ccs response.");
        unifiedLog.logEvent(WeatherWhiskersApplication.getAppInstance(), "Error", errorMap);

    }

    /**
     * Resets error flag in preference
     *
     */
    private void resetCCSError() {
        mPrefs.edit().putBoolean("ccs_response_error", false).commit();
    }



    /**
     * Gets CCS url with parameters
     * @return request url
     */
    public static String getCCSRequestUrl(String packageId) {
        StringBuilder requestUrl = new StringBuilder();
        // Parameters follow the host string directly, with no separator added here, so the host
        // value supplies whatever comes before the first parameter.
        requestUrl.append(Utility.cat_content_server_host);
        requestUrl.append("OS=Android");
        requestUrl.append("&apiVersion=2");
        requestUrl.append("&Device=All");

        String OS_VERSION = DeviceUtility.getPlatformVersion();
        // Each optional parameter is left out when its value is null or empty, and the rest keep
        // their fixed order.
        if (OS_VERSION != null && !OS_VERSION.equals("")) {
            requestUrl.append("&osVersion=").append(OS_VERSION);
        }

        String RST = DeviceUtility.getPixelDensity();
        if (RST != null && !RST.equals("")) {
            requestUrl.append("&resolution=").append(RST);
        }

        String AR = DeviceUtility.getScreenAspect();
        if (AR != null && !AR.equals("")) {
            requestUrl.append("&screenRatio=").append(AR);
        }

        String screenCategory = DeviceUtility.getScreenCategory();
        if (screenCategory != null && !screenCategory.equals("")) {
            requestUrl.append("&screenCategory=").append(screenCategory);
        }

        String LANG = Locale.getDefault().getLanguage();
        if (LANG != null && !LANG.equals("")) {
            requestUrl.append("&language=").append(LANG);
        }

        String COUNTRY = Locale.getDefault().getCountry();
        if (COUNTRY != null && !COUNTRY.equals("")) {
            requestUrl.append("&country=").append(COUNTRY);
        }

        // Only a null packageId triggers the default. An empty string skips the PackageId
        // parameter entirely. If the first current pack is itself null, "Original" is used.
        if (packageId == null) {
            if (Packs.currentPacks.size() > 0) {
                packageId = Packs.currentPacks.get(0);
            }
            if (packageId == null) {
                packageId = "Original";
            }
        }

        if (packageId != null && !packageId.equals("")) {
            // Only spaces are escaped: "Winter Pack" becomes "&PackageId=Winter%20Pack", and any
            // other characters go in unchanged.
            requestUrl.append("&PackageId=").append(packageId.replace(" ", "%20"));
        }

        return requestUrl.toString();
    }

    public static String getCurrentTimeStamp() {
        String currentTimeStamp = null;
        try {
            // The pattern gives minutes and seconds only, so 14:07:35 prints as "07:35"; if
            // formatting throws, the method returns null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
            currentTimeStamp = dateFormat.format(new Date());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return currentTimeStamp;
    }

}
