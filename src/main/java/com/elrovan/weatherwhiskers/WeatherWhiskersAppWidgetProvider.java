/*
 * Home-screen widget provider that fills a RemoteViews layout from a forecast JSON cached under
 * "widget_forecast" in the default preferences. It shows current, high and low temperatures in the
 * preferred unit, tints the background with the condition's color, and opens the main activity
 * when tapped. onUpdate and onAppWidgetOptionsChanged push these text-only views at once, then
 * hand the widget IDs to WeatherWhiskersWidgetUpdateService: IDs are enqueued before the service
 * starts so it can find them. buildUpdateWithImage also downloads the cat-head and symbol images.
 * Installs and removals are logged through the application's unified log.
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

public class WeatherWhiskersAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "WeatherWhiskersAppWidgetProvider";
	ImageView catImage;
	
	public WeatherWhiskersAppWidgetProvider() {
		super();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "onEnabled");
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		// Delegating to super is what routes widget broadcasts to onUpdate, onDeleted and the
		// other callbacks.
		super.onReceive(context, intent);
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "onUpdate");
		
		// Queues the IDs before starting the service, so the service sees them when it runs.
		WeatherWhiskersWidgetUpdateService.enqueueAppWidgetIds(appWidgetIds);
		context.startService(new Intent(context, WeatherWhiskersWidgetUpdateService.class));
		
	    // One RemoteViews instance is built and sent to every widget ID, so all instances show the
	    // same forecast.
	    RemoteViews views = buildUpdate(context);
	    
	    final int N = appWidgetIds.length;
	    for (int i=0; i<N; i++) {
	        int appWidgetId = appWidgetIds[i];
	        appWidgetManager.updateAppWidget(appWidgetId, views);
	        // A WidgetInstall event is logged for every ID on every onUpdate call, not only when a
	        // widget is first placed.
	        MMUnifiedLogging unifiedLog = ((WeatherWhiskersApplication)context.getApplicationContext()).getUnifiedLog();
			Map<String, String> myParam = new HashMap<String, String>();
			myParam.put("appWidgetId", ""+appWidgetId);
			unifiedLog.logEvent(context, "WidgetInstall", myParam);
	    }
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "Widget Uninstall " + appWidgetIds[i]);
			// Logs one WidgetUninstall event per removed widget ID.
			MMUnifiedLogging unifiedLog = ((WeatherWhiskersApplication)context.getApplicationContext()).getUnifiedLog();
			Map<String, String> myParam = new HashMap<String, String>();
			myParam.put("appWidgetId", ""+appWidgetIds[i]);
			unifiedLog.logEvent(context, "WidgetUninstall", myParam);
		}
	}

	/**
	 * Without a cached forecast, only the tap action is set. Every key is read before any text is
	 * set, so a missing key throws JSONException and leaves all text and color untouched.
	 */
	public RemoteViews buildUpdate(Context context) {
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "buildUpdate");

	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_layout);
	    Intent i = new Intent(context, WeatherWhiskersMainActivity.class);
		i.putExtra("launch_source", "widget");
		// The request code from the current time keeps each PendingIntent distinct;
		// FLAG_UPDATE_CURRENT refreshes the extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(int)System.currentTimeMillis(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String widget_forecast_str = prefs.getString("widget_forecast", null);
	    if (widget_forecast_str != null){
	    	try {
	    		JSONObject widgetForecast = new JSONObject(widget_forecast_str);
				long date = widgetForecast.getLong("date");
				int high = widgetForecast.getInt("high");
				int low = widgetForecast.getInt("low");
				int temperature = widgetForecast.getInt("temperature");
				int tzOffset = widgetForecast.getInt("tzOffset");
				String currentConditions = widgetForecast.getString("currentConditions");
				
				// Stored temperatures are converted through formatTemp using the unit preference,
				// default Fahrenheit.
				int mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);
				
				// formatTemp converts each stored value to the chosen unit. Only the current
				// temperature gets a degree sign, and the low is prefixed with " / ".
				views.setTextViewText(R.id.tv_temp_current, ForecastUtility.formatTemp(temperature, mUnits) + "\u00b0" );
				views.setTextViewText(R.id.tv_temp_high, ""+ForecastUtility.formatTemp(high, mUnits));
				views.setTextViewText(R.id.tv_temp_low, " / "+ForecastUtility.formatTemp(low, mUnits));

				Asset mAsset = Condition
								.getConditionByNameTempDate(currentConditions, temperature, date, tzOffset).getAsset();
				// insert a "CC" alpha component after the leading '#'
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Expects a "#RRGGBB" code: "#3366FF" becomes "#CC3366FF", which is alpha 204
					// of 255. On Honeycomb and later, the tint is applied through setColorFilter
					// on the view. Earlier versions draw a 2x2 bitmap of that color instead.
					String enhancedColor = mAsset.getColorCode().substring(0, 1) 
							+ "CC" + mAsset.getColorCode().substring(1, mAsset.getColorCode().length());
					views.setInt(R.id.bgcolor, "setColorFilter", Color.parseColor(enhancedColor));
				} else {
					String enhancedColor = mAsset.getColorCode().substring(0, 1) 
							+ "CC" + mAsset.getColorCode().substring(1, mAsset.getColorCode().length());
					views.setImageViewBitmap(R.id.bgcolor, getBackground(Color.parseColor(enhancedColor)));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
		return views;
	}
	
	/**
	 * Static variant that uses the condition color without the added alpha and also fetches two
	 * images over the network synchronously. On Android, that network work must run off the main
	 * thread.
	 */
	public static RemoteViews buildUpdateWithImage(Context context) {
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "buildUpdate");

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_layout);
		Intent i = new Intent(context, WeatherWhiskersMainActivity.class);
		i.putExtra("launch_source", "widget");
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(int)System.currentTimeMillis(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String widget_forecast_str = prefs.getString("widget_forecast", null);
		if (widget_forecast_str != null){
			try {
				JSONObject widgetForecast = new JSONObject(widget_forecast_str);
				long date = widgetForecast.getLong("date");
				int high = widgetForecast.getInt("high");
				int low = widgetForecast.getInt("low");
				int temperature = widgetForecast.getInt("temperature");
				int tzOffset = widgetForecast.getInt("tzOffset");
				String currentConditions = widgetForecast.getString("currentConditions");

				int mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);

				views.setTextViewText(R.id.tv_temp_current, ForecastUtility.formatTemp(temperature, mUnits) + "\u00b0" );
				views.setTextViewText(R.id.tv_temp_high, ""+ForecastUtility.formatTemp(high, mUnits));
				views.setTextViewText(R.id.tv_temp_low, " / "+ForecastUtility.formatTemp(low, mUnits));

				Asset mAsset = Condition
						.getConditionByNameTempDate(currentConditions, temperature, date, tzOffset).getAsset();
				// Catching this exception only around the color step lets the image downloads
				// still run if parsing the color code throws it.
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						views.setInt(R.id.bgcolor, "setColorFilter", Color.parseColor(mAsset.getColorCode()));
					} else {
						views.setImageViewBitmap(R.id.bgcolor, getBackground(Color.parseColor(mAsset.getColorCode())));
					}
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				
				URL catHeadImageUrl = new URL(mAsset.getCatHeadImage());
				URL widgetSymbolImageUrl = new URL(mAsset.getWidgetSymbolImage());
				// Both images are downloaded before either is set. A malformed URL or IOException
				// on either download skips both image views, but the text and color already set
				// remain.
				InputStream catHeadStream = catHeadImageUrl.openConnection().getInputStream();
				Bitmap catHeadBitmap = BitmapFactory.decodeStream(catHeadStream);
				catHeadStream.close();
				InputStream widgetSymbolStream = widgetSymbolImageUrl.openConnection().getInputStream();
				Bitmap widgetSymbolBitmap = BitmapFactory.decodeStream(widgetSymbolStream);
				widgetSymbolStream.close();
				
				views.setImageViewBitmap(R.id.iv_cat_head, catHeadBitmap);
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
	
	/**
	 * Returns a BitmapDrawable's own bitmap without copying it. Other drawables are rendered at
	 * their intrinsic size, and a size of 0 or less, such as -1, becomes 1 pixel so createBitmap
	 * does not fail.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap
					.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
							drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
									Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
	
    /**
     * A 2x2 bitmap filled with one color, which the view scales to fill the background. Any
     * failure returns null.
     */
    public static Bitmap getBackground(int bgcolor){
    	Bitmap b = null;
    	try{
    		b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(b);
        	canvas.drawColor(bgcolor);
       	} catch(Exception e){
    		b = null;
    	}
    	return b;
    }
    
    
    // Re-draws the current widget states, given the bundle of new options
    @Override
    public void onAppWidgetOptionsChanged(Context context,
         AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
       // Reads the manager's stored options for this ID rather than the newOptions argument.
       Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
       // Get min width and height.
       int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
       int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
       // The new views carry the stored forecast and click action; the update service then adds
       // the images again.
       appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, minWidth, minHeight));
       WeatherWhiskersWidgetUpdateService.enqueueAppWidgetIds(new int[] { appWidgetId });
       context.startService(new Intent(context, WeatherWhiskersWidgetUpdateService.class));
       super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Determine appropriate view based on width provided.
     */
    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight) {
    	

       // First find out columns based on width provided.
       int columns = getCellsForSize(minWidth);

       // Both branches build the same views, so the computed column count does not change the
       // layout.
       if (columns > 3) {
    	  return buildUpdate(context);
       } else {
    	  return buildUpdate(context);
       }
    }

    /**
     * Returns number of cells needed for given size of the widget.
     *
     * @param size Widget size in dp.
     * @return Size in number of cells.
     */
    private static int getCellsForSize(int size) {
       // n starts at 2, so the first test uses 110 dp. For 200 dp the loop goes 110 < 200 to n=3,
       // then 180 < 200 to n=4, then stops at 250 and returns 3. Zero or negative sizes return 1.
       int n = 2;
       // Cells follow the 70n-30 dp rule: any size up to 110 dp returns 1, 180 dp returns 2 and
       // 250 dp returns 3.
       while (70 * n - 30 < size) {
          ++n;
       }
       return n - 1;
    }

}
