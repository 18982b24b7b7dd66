/*
 * Runs a small home-screen weather widget. It fills one RemoteViews layout from a JSON forecast
 * stored in default SharedPreferences under "widget_forecast", formats temperatures by the
 * "unit_preference" setting and tints the background with the color of the matching condition
 * asset. onUpdate and onAppWidgetOptionsChanged add widget ids to
 * WeatherWhiskersWidgetUpdateServiceSmall's queue, start that service, and then push views built
 * right away by buildUpdate. buildUpdateWithImage is a static variant that also downloads the
 * condition's symbol image. Widget install and uninstall events go to the application's unified
 * log, one event per widget id.
 */
package com.elrovan.weatherwhiskers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersAppWidgetProviderSmall extends AppWidgetProvider {
    ImageView catImage;
    private static final String TAG = "WeatherWhiskersAppWidgetProviderSmall";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "onUpdate");

        // enqueue the appWidgetIds for updating and then kick-off the service
        WeatherWhiskersWidgetUpdateServiceSmall.enqueueAppWidgetIds(appWidgetIds);
        context.startService(new Intent(context, WeatherWhiskersWidgetUpdateServiceSmall.class));

        // One RemoteViews is built once and then applied to every id in the array, so all small
        // widgets updated in this call show the same content.
        RemoteViews views = buildUpdate(context);

        // Update each of the app widgets with the remote views
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The cast requires the application context to be a WeatherWhiskersApplication.
            // onUpdate runs on every update, not only on the first placement, so an id that is
            // refreshed again logs another WidgetInstall event.
            MMUnifiedLogging unifiedLog = ((WeatherWhiskersApplication)context.getApplicationContext()).getUnifiedLog();
            Map<String, String> myParam = new HashMap<>();
            myParam.put("appWidgetId", appWidgetId + "");
            unifiedLog.logEvent(context, "WidgetInstall", myParam);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Each deleted id produces its own WidgetUninstall event carrying that id as a string
        // parameter.
        for (int i = 0; i < appWidgetIds.length; i++) {
            if (WeatherWhiskersApplication.DEBUG) {
                Log.v(TAG, "Widget Uninstall "+appWidgetIds[i]);
            }

            MMUnifiedLogging unifiedLog = ((WeatherWhiskersApplication) context.getApplicationContext()).getUnifiedLog();

            Map<String, String> myParam = new HashMap<>();
            myParam.put("appWidgetId", appWidgetIds[i] + "");
            unifiedLog.logEvent(context, "WidgetUninstall", myParam);
        }
    }

    public RemoteViews buildUpdate(Context context) {
        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "buildUpdate");

        // Load the layout for this appwidget instance and set the image
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_layout_small);

        Intent openAppIntent = new Intent(context, WeatherWhiskersMainActivity.class);
        openAppIntent.putExtra("launch_source", "widget");
        // The cast keeps only the low 32 bits of the millisecond clock, so the request code
        // usually differs between builds. FLAG_UPDATE_CURRENT writes the "launch_source" extra
        // into any matching existing PendingIntent.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_parent, openAppPendingIntent);

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored forecast the method returns views that carry only the click intent, and
        // the text and background keep their layout defaults.
        String widget_forecast_str = prefs.getString("widget_forecast", null);

        if (widget_forecast_str != null) {
            try {
                // Every field is read before any view is touched. A missing key or malformed JSON
                // throws JSONException before the setters run, so no text is changed at all.
                JSONObject widgetForecast = new JSONObject(widget_forecast_str);

                long date = widgetForecast.getLong("date");
                int high = widgetForecast.getInt("high");
                int low = widgetForecast.getInt("low");
                int temperature = widgetForecast.getInt("temperature");
                int tzOffset = widgetForecast.getInt("tzOffset");
                String currentConditions = widgetForecast.getString("currentConditions");

                // Units default to Fahrenheit when the user never chose a preference.
                int mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);

                views.setTextViewText(R.id.tv_temp_current,
                        ForecastUtility.formatTemp(temperature, mUnits) + "\u00b0");
                views.setTextViewText(R.id.tv_temp_high, ForecastUtility.formatTemp(high, mUnits) + "");
                views.setTextViewText(R.id.tv_temp_low, " / " + ForecastUtility.formatTemp(low, mUnits));

                // The condition is picked from the stored name together with temperature, date and
                // timezone offset, and its asset supplies the background color.
                Condition mConditionToday = Condition.getConditionByNameTempDate(currentConditions, temperature, date, tzOffset);

                Asset mAsset = mConditionToday.getAsset();

                // insert a "CC" alpha component right after the leading '#'
                String color = mAsset.getColorCode();
                // The code expects a "#RRGGBB" string. For example, "#3A7BD5" becomes "#CC3A7BD5",
                // which Color.parseColor reads as #AARRGGBB, giving alpha 0xCC (204 of 255, about
                // 80% opaque). Only JSONException is caught here, so a color string that is too
                // short or unparseable throws out of buildUpdate.
                color = color.substring(0,1) + "CC" + color.substring(1,color.length());

                // On Honeycomb and later the ImageView gets a color filter through setInt. Older
                // versions instead receive a solid bitmap from getBackground with the same color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    views.setInt(R.id.bgcolor, "setColorFilter", Color.parseColor(color));
                } else {
                    views.setImageViewBitmap(R.id.bgcolor, getBackground(Color.parseColor(color)));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return views;
    }

    /**
     * This method matches buildUpdate except for two things. It uses the asset color without
     * adding the alpha prefix, and it fetches the symbol image over the network. That fetch blocks
     * the calling thread, and on Android's main thread it fails with NetworkOnMainThreadException,
     * which is not among the caught exceptions.
     */
    public static RemoteViews buildUpdateWithImage(Context context) {
        if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "buildUpdate");

        // Load the layout for this appwidget instance and set the image
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_layout_small);

        Intent openAppIntent = new Intent(context, WeatherWhiskersMainActivity.class);
        openAppIntent.putExtra("launch_source", "widget");
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_parent, openAppPendingIntent);

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        String widget_forecast_str = prefs.getString("widget_forecast", null);

        if (widget_forecast_str != null) {
            try {
                JSONObject widgetForecast = new JSONObject(widget_forecast_str);

                long date = widgetForecast.getLong("date");
                int high = widgetForecast.getInt("high");
                int low = widgetForecast.getInt("low");
                int temperature = widgetForecast.getInt("temperature");
                int tzOffset = widgetForecast.getInt("tzOffset");
                String currentConditions = widgetForecast.getString("currentConditions");

                int mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);

                views.setTextViewText(R.id.tv_temp_current,
                        ForecastUtility.formatTemp(temperature, mUnits) + "\u00b0");
                views.setTextViewText(R.id.tv_temp_high, ForecastUtility.formatTemp(high, mUnits) + "");
                views.setTextViewText(R.id.tv_temp_low, " / " + ForecastUtility.formatTemp(low, mUnits));

                Condition mConditionToday = Condition.getConditionByNameTempDate(currentConditions, temperature, date, tzOffset);

                Asset mAsset = mConditionToday.getAsset();

                // The color step is wrapped on its own, so a StringIndexOutOfBoundsException here
                // is printed and the symbol download still goes ahead.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        views.setInt(R.id.bgcolor, "setColorFilter", Color.parseColor(mAsset.getColorCode()));
                    } else {
                        views.setImageViewBitmap(R.id.bgcolor, getBackground(Color.parseColor(mAsset.getColorCode())));
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }


                // If the URL is malformed or the connection fails, the outer catches print the
                // error, and the returned views keep their temperatures and color but get no new
                // symbol image.
                InputStream widgetSymbolStream = new URL(mAsset.getWidgetSymbolImage()).openConnection().getInputStream();
                Bitmap widgetSymbolBitmap = BitmapFactory.decodeStream(widgetSymbolStream);
                widgetSymbolStream.close();
                views.setImageViewBitmap(R.id.iv_cat_symbol, widgetSymbolBitmap);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return views;
    }


    public static Bitmap drawableToBitmap (Drawable drawable) {

        // A BitmapDrawable already holds a bitmap, so that bitmap is returned without drawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // Drawables with no intrinsic size report -1 (a ColorDrawable does, for example). Any
        // dimension that is not positive becomes 1, so such a drawable is rendered into a 1x1
        // bitmap instead of making createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Builds a 2x2 ARGB_8888 bitmap filled entirely with the given color, alpha included, for the
     * pre-Honeycomb background path. If creating it throws, the exception is swallowed and null is
     * returned.
     */
    public static Bitmap getBackground( int bgcolor) {
        Bitmap bm = null;
        try {

            Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            c.drawColor(bgcolor);

            bm = b;

        } catch (Exception e) {
        }

        return (bm);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The options are read back from the manager rather than from newOptions. The min width
        // and height come in dp.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // The views built here carry the stored forecast and click intent; the update service
        // then adds the symbol image again.
        appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, minWidth, minHeight));
        WeatherWhiskersWidgetUpdateServiceSmall.enqueueAppWidgetIds(new int[] { appWidgetId });
        context.startService(new Intent(context, WeatherWhiskersWidgetUpdateServiceSmall.class));

        // The superclass call comes after the views are pushed and the service is started.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight) {
        // The column count comes from the minimum width through getCellsForSize. Either branch
        // returns the output of buildUpdate.
        int numCols = getCellsForSize(minWidth);
        RemoteViews views = null;

        if (numCols > 3) {
            views = buildUpdate(context);
        } else {
            views = buildUpdate(context);
        }

        return views;
    }

    private static int getCellsForSize(int size) {
        // Starting the search at n = 2 guarantees a result of at least 1 column, however small or
        // negative the size.
        int n = 2;
        // Smallest n from 2 with 70*n - 30 >= size, minus one. Example: size 180 stops at n=3
        // (180 >= 180), giving 2 columns. size 110 stops at n=2 (110 >= 110), giving 1. Sizes of
        // 110 or less all give 1.
        while (70 * n - 30 < size) {
            ++n;
        }

        return n - 1;
    }
}
