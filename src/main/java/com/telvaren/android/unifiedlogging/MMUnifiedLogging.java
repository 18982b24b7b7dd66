package com.telvaren.android.unifiedlogging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Builds pixel URLs from device, app and event fields and queues them. A URL is fired only while
 * the device is online. The queue is saved to a file when the app goes to the background.
 */
public class MMUnifiedLogging {

    private List<URL> logQueue;

    private Context mContext;

    private static final String UL_KEY_USER_ID = "anxui";
    private static final String UL_KEY_USER_ID_TYPE = "anxut";
    private static final String UL_KEY_APP_NAME = "anxa";
    private static final String UL_KEY_PLATFORM = "anxpt";
    private static final String UL_KEY_PLATFORM_VERSION = "anxpv";
    private static final String UL_KEY_SCREEN_HEIGHT = "anxh";
    private static final String UL_KEY_SCREEN_WIDTH = "anxw";
    private static final String UL_KEY_BUILD_VERSION = "anxv";
    private static final String UL_KEY_EVENT_ID = "anxi";
    private static final String UL_KEY_EVENT_NAME = "anxe";
    private static final String UL_KEY_SECTION = "anxs";
    private static final String UL_KEY_BUILD_DATE = "anxd";
    private static final String UL_KEY_STORE = "store";
    private static final String UL_KEY_STORE_CATEGORY = "storeCategory";
    private static final String UL_KEY_TEST_GROUP = "testGroup";
    private static final String UL_KEY_UNIQUE_USER_ID = "anxuu";
    private static final String UL_KEY_NO_CACHE_RANDOM = "anxr";
    private static final String UL_KEY_SEQUENCE_ID = "anxsq";
    private static final String UL_KEY_DEVICE_ORIENTATION = "deviceOrientation";
    private static final String UL_KEY_MODEL = "model";
    private static final String UL_KEY_BRAND = "brand";
    private static final String UL_KEY_CARRIER = "serviceProvider";
    private static final String UL_KEY_DISPLAY_SIZE = "displaySize";
    private static final String UL_KEY_PIXEL_DENSITY = "pixelDensity";
    private static final String UL_KEY_MOBILE_DATE_TIME = "mobileDateTime";

    private static final String PLATFORM = "Android";
    private static final String NOT_AVAILABLE = "NotAvailable";

    private String mPixelURL;

    private static final String TAG = "MMUnifiedLogging";

    /**
     * Built once in the constructor; logEvent copies it for each event, so the per-event keys
     * never reach this map.
     */
    private Map<String, String> commonMap;

    /**
     * constructor to create Unified logging object
     * @param context
     * @param pixelURL calling pixel
     * @param store
     * @param appName
     * @param appBuildDate
     */
    public MMUnifiedLogging(Context context, String pixelURL, String store, String appName, String appBuildDate) {
        this(context, pixelURL, store, null, appName, appBuildDate, null);
    }


    /**
     * constructor to create Unified logging object
     * @param context
     * @param pixelURL calling pixel
     * @param store
     * @param appName
     * @param appBuildDate
     * @param testGroup
     */
    public MMUnifiedLogging(Context context, String pixelURL, String store, String storeCategory, String appName, String appBuildDate, String testGroup) {

        mContext = context;
        mPixelURL = pixelURL;

        UserId userId = getUserIdAndType();
        Point screenSize = getScreenSize();

        commonMap = new HashMap<String, String>();
        commonMap.put(UL_KEY_PLATFORM, PLATFORM);
        commonMap.put(UL_KEY_MODEL, getDeviceModel());
        commonMap.put(UL_KEY_BRAND, getBrand());
        commonMap.put(UL_KEY_CARRIER, getCarrier());
        commonMap.put(UL_KEY_PLATFORM_VERSION, getPlatformVersion());
        commonMap.put(UL_KEY_USER_ID, userId.userId);
        commonMap.put(UL_KEY_USER_ID_TYPE, userId.userIdType);
        commonMap.put(UL_KEY_UNIQUE_USER_ID, getUniqueUserId());
        commonMap.put(UL_KEY_STORE, store);
        commonMap.put(UL_KEY_APP_NAME, appName);
        commonMap.put(UL_KEY_SCREEN_WIDTH, String.valueOf(screenSize.x));
        commonMap.put(UL_KEY_SCREEN_HEIGHT, String.valueOf(screenSize.y));
        commonMap.put(UL_KEY_DISPLAY_SIZE, getScreenDiagonalInches());
        commonMap.put(UL_KEY_PIXEL_DENSITY, getPixelDensity());
        commonMap.put(UL_KEY_BUILD_VERSION, getBuildVersion());
        commonMap.put(UL_KEY_BUILD_DATE, appBuildDate);
        

        // Optional fields are left out of the map entirely instead of being stored as null.
        if (testGroup != null)
            commonMap.put(UL_KEY_TEST_GROUP, testGroup);

        if (storeCategory != null)
            commonMap.put(UL_KEY_STORE_CATEGORY, storeCategory);

        // Loads any queue saved by prepareForBackground before the first check, so saved URLs are
        // sent before new ones.
        getLogQueue();
        checkLogQueue();
    }


    /**
     * Helper function to get model of Android device.
     * @return model or "NotAvailable"
     */
    private String getDeviceModel() {

        String model = android.os.Build.MODEL;

        if (model == null || model.length() == 0)
        {
            model = NOT_AVAILABLE;
        }

        return model;
    }


    /**
     * method to get the manufacturer of the device
     */
    private String getBrand(){

        String brand = android.os.Build.MANUFACTURER;
        if (brand == null || brand.length() ==0)
        {
            brand = NOT_AVAILABLE;
        }
        return brand;
    }

    /**
     * method to get the cell carrier used
     */
    private String getCarrier()
    {
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephonyManager.getNetworkOperatorName();

        if (carrier == null || carrier.length() == 0)
        {
            carrier = NOT_AVAILABLE;
        }

        return carrier;
    }


    /**
     * Helper function to get OS version of Android device
     * @return OS version or "NotAvailable"
     */
    private String getPlatformVersion() {

        String platformVersion = android.os.Build.VERSION.RELEASE;

        if (platformVersion == null || platformVersion.length() == 0)
        {
            platformVersion = NOT_AVAILABLE;
        }

        return platformVersion;
    }


    private class UserId {

        String userId;
        String userIdType;

    }


    /**
     * Helper function to get userId and userIdType.
     * @return userId and userIdType - set as "NotAvailable" if unavailable
     */
    private UserId getUserIdAndType() {

        String userId = null;
        String userIdType = null;

        String permission = "android.permission.READ_PHONE_STATE";
        int res = mContext.checkCallingOrSelfPermission(permission);

        if (res == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                userId = tm.getDeviceId(); //IMEI
            } catch (SecurityException e) {
                // Newer Android versions keep the IMEI from apps even with this permission.
                userId = null;
            }

        }

        // Falls back from IMEI to ANDROID_ID to "NotAvailable". userIdType always names the source
        // that userId came from.
        if (userId != null && userId.length() !=0) {
            userIdType = "IMEI";
        } else {
            userId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); //Android_ID
            if (userId != null && userId.length() !=0) {
                userIdType = "ANDROID_ID";
            } else {
                userId = NOT_AVAILABLE;
                userIdType = NOT_AVAILABLE;
            }
        }
        
        UserId user = new UserId();
        user.userId = userId;
        user.userIdType = userIdType;
        
        return user;
    }


    /**
     * Helper function to get uuid, usually called UniqueUserId for Android devices different from userId and userIdType
     * @return uuid or "NotAvailable"
     */
    private synchronized String getUniqueUserId() {

        final File uuidFile = new File(mContext.getFilesDir(), "UniqueUserId");

        try {

            // The file is created once and read back after that, so the value stays the same
            // across launches until app data is cleared.
            if (!uuidFile.exists())
                writeUuidFile(uuidFile);

            return readUuidFile(uuidFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
       
        // Returned only when creating or reading the file throws.
        return NOT_AVAILABLE;
    }


    private static String readUuidFile(File uuFile) throws IOException {

        RandomAccessFile f = new RandomAccessFile(uuFile, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();

        // Uses the platform default charset, which works because the UUID string is ASCII.
        return new String(bytes);
    }


    private static void writeUuidFile(File uuFile) throws IOException {

        FileOutputStream out = new FileOutputStream(uuFile);
        String uuid = UUID.randomUUID().toString();
        out.write(uuid.getBytes());
        out.close();
    }



    /**
     * Helper function to get an app's build version.
     * @return build version or "NotAvailable"
     */

    private String getBuildVersion() {

        String version = NOT_AVAILABLE;

        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * Helper function to get device screen size
     * @return Point object with x and y coordinates of screen in pixels
     */
    private Point getScreenSize() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth;
        int screenHeight;

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        return new Point(screenWidth, screenHeight);
    }



    /**
     * Helper function to the diagonal size of the screen of the device in inches
     * @return float value in String
     */
    private String getScreenDiagonalInches(){

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // For example, 1080 px at 480 dpi and 1920 px at 480 dpi give 2.25 and 4.0 inches, a
        // diagonal of about 4.59, formatted as "4.59".
        double widthInch = widthPixels/xDpi;
        double heightInch = heightPixels/yDpi;

        // The result uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", Math.sqrt(Math.pow(widthInch,2) + Math.pow(heightInch,2)));

    }

   /**
    * Helper function to the counts of pixels in one linear inch of the screen
    * @return int value in String
    */
   private String getPixelDensity(){
       DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
       return String.valueOf(metrics.densityDpi);
   }


      /**
       * Helper function to get screen orientation of device as "portrait" or "landscape"
       * @return screen orientation as "portrait" or "landscape" or null if screen orientation unable to be determined
       */
    private String getOrientation() {

        String orientation = null;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();

        switch (rotation) {

            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                orientation = "portrait";
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                orientation = "landscape";
                break;
            default:
                orientation = null;
        }

        Log.v(TAG, "SCREEN ORIENTATION: " + orientation);
        return orientation;

    }


    /**
     * This method grabs the current date of the system and formats it
     * @return DateTime in format yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    private String getDate() {

        // UTC, as the literal 'Z' suffix says.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date now = new Date();
        return sdfDate.format(now);

    }

    /**
     * This method grabs the millisecond field of the current system time
     * @return millisecond of current time
     */
    private int getMilliseconds() {
        Calendar now = Calendar.getInstance();
        // Only the 0 to 999 millisecond field, so it is not unique or increasing between events.
        return now.get(Calendar.MILLISECOND);
    }

    /**
     * This method gets the log queue for logging events
     */
    private void getLogQueue(){

        if (logQueue == null) {

            FileInputStream fis;
            ObjectInputStream is;

            try {

                fis = mContext.openFileInput("logQueue.data");
                is = new ObjectInputStream(fis);
                // Expects the ArrayList written by prepareForBackground. Any failure, including a
                // missing file, leaves a new empty queue.
                logQueue = Collections.synchronizedList((ArrayList<URL>)is.readObject());
                fis.close();

                //delete logQueue file when we're through with it
                boolean success = mContext.deleteFile("logQueue.data");
                Log.v(TAG, "#file of logQueue deleted " + success);

            } catch(Exception e) {

                logQueue = Collections.synchronizedList(new ArrayList<URL>());

            }
        }

    }

    /**
     * This method checks the log queue for events. While events are present and the mobile
     * device is online, it takes the first pixel off the log queue and fires it.
     */
    private void checkLogQueue() {

        while (logQueue.size() > 0 && isOnline()) {

            // One task per pixel, oldest first, so a backlog drains in order.
            new InnerAsyncNetwork().execute(logQueue.remove(0));

        }

    }


    /**
     * removes pixel from the log queue after it's fired
     */
    private void removeFromQueue(URL url) {

        if (logQueue.size() > 0){
            // Usually does nothing, because checkLogQueue already removed the URL before the task
            // ran.
            logQueue.remove(url);
        }

    }


    private class InnerAsyncNetwork extends AsyncTask<URL, Void, Void>{

        @Override
        protected Void doInBackground(URL...urls) {

            for(URL url : urls){

                // connection made and try to get Event URL
                try {

                    Log.v(TAG, "EVENT URL In Async" + url.toString());
                    final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    Log.v(TAG, "#Fired the event# Yes");
                    // Reading the response code is what sends the request. The status is only
                    // logged, and the URL is never queued again even on an IOException.
                    int status = conn.getResponseCode();
                    Log.v(TAG, "" + status);
                    conn.disconnect();

                } catch (MalformedURLException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                removeFromQueue(url);

            }

            return null;

        }
    }


    /**
     * A method that logs an event. 
     * @param context of event
     * @param eventName
     */
    public void logEvent(Context context, String eventName) {

        logEvent(context, eventName, null);

    }


    /**
     * A method that logs event with custom data.
     * @param context of event
     * @param eventName
     * @param customMap of custom parameters
     */
    public void logEvent(Context context, String eventName, Map<String, String> customMap) {

        Map<String, String> eventMap = new HashMap<String, String>();
        // Copied so commonMap stays free of the per-event keys.
        eventMap.putAll(commonMap);

        //Log event specific data
        String section = context.getClass().getName();

        eventMap.put(UL_KEY_SECTION, section);
        String date = getDate();
        eventMap.put(UL_KEY_MOBILE_DATE_TIME, date);

        eventMap.put(UL_KEY_EVENT_NAME, eventName);
        Log.v(TAG, "EVENT TYPE: " + eventName);

        String eventID = UUID.randomUUID().toString();
        eventMap.put(UL_KEY_EVENT_ID, eventID);

        Random rd = new Random();
        // A value from 0 to 99 that changes the URL from one event to the next.
        eventMap.put(UL_KEY_NO_CACHE_RANDOM, "" + rd.nextInt(100));

        int ms = getMilliseconds();
        eventMap.put(UL_KEY_SEQUENCE_ID, "" + ms);

        String orientation = getOrientation();
        eventMap.put(UL_KEY_DEVICE_ORIENTATION, orientation);


        if (customMap !=null) {

            // Custom entries are added last, so they override any common or event key with the
            // same name.
            eventMap.putAll(customMap);

        }

        //send event
        final String eventURLString = createEventURL(eventMap);

        try
        {
            final URL eventURL = new URL(eventURLString);
            logQueue.add(eventURL);
            checkLogQueue();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        Log.v(TAG, "EVENT_ID: " + eventID);
        Log.v(TAG, "SECTION: " + section);
    }

    /**
     * Produces the prefix followed by "?k=v&k=v...". HashMap order means parameter order is not
     * fixed.
     */
    private String createEventURL(Map<String, String> queryParams){

        String urlPrefix = mPixelURL;


        if(queryParams !=null){
            StringBuilder sb = new StringBuilder();
            int count = 0;

            Iterator<String> iterator = queryParams.keySet().iterator();

            while (iterator.hasNext())
            {

                String key = iterator.next();
                String value = queryParams.get(key);
                if (value == null) value = NOT_AVAILABLE;
                // Empties the map passed in. The logEvent copy is discarded afterwards, so this
                // has no lasting effect there.
                iterator.remove();

                try {
                    key = URLEncoder.encode(key, "utf-8");
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
                String param;

                if(count == 0){
                    param = String.format("?%s=%s", key, value);
                } else{
                    param = String.format("&%s=%s", key, value);
                }
                count++;
                sb.append(param);
            }

            urlPrefix += sb.toString();

        }

        return urlPrefix;
    }


    /**
     * method to determine whether mobile is connected for network
     * needed in checkLogQueue()
     * @return true if connecting to a network
     */
    private boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();

    }


    /**
     * method to be called when app is put into background.
     * Stores logQueue to a file so pixels can be fired in order later
     */
    public void prepareForBackground () {

        // Only a non-empty queue is written. The file then stays until getLogQueue reads it or
        // awakeFromBackground finds the queue still in memory, and either deletes it.
        if (!logQueue.isEmpty()) {

            FileOutputStream fos;
            ObjectOutputStream os;

            try {

                fos = mContext.openFileOutput("logQueue.data", Context.MODE_PRIVATE);
                os = new ObjectOutputStream(fos);
                // stored as a plain ArrayList so getLogQueue() can read it back
                os.writeObject(new ArrayList<URL>(logQueue));
                os.flush();
                // Syncs to storage so the queue survives the process being killed while in the
                // background.
                fos.getFD().sync();
                fos.close();

            }catch(IOException e){

            }
        }
    }


    /**
     * method to be called when app is woken from background
     * Retrieves logQueue from storage and attempts to fire pixels in order
     */
    public void awakeFromBackground() {

        // logQueue is set in the constructor, so this only reloads when it is null. While the
        // queue exists it is current, and the file saved by prepareForBackground is deleted so a
        // later start does not send its pixels again.
        if (logQueue == null)
            getLogQueue();
        mContext.deleteFile("logQueue.data");

        if (isOnline())
            checkLogQueue();

    }
}
