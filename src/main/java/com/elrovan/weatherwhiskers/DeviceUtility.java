/*
 * Reads display and platform facts about the device and returns them as short strings or a Point:
 * the Android release, the screen size in pixels, the physical diagonal in inches, a density
 * bucket name, a long or not-long aspect code, and a size category code. Most methods read
 * resources or system services through the application singleton; only the diagonal calculation
 * takes a Context from the caller. No method keeps state, so they can be called in any order.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtility {
	public static String getPlatformVersion(){
		String platformVersion = Build.VERSION.RELEASE;
		// A missing or empty release string becomes "", so callers always get a non-null value.
		if(platformVersion == null || platformVersion.length() == 0 ){
			platformVersion = "";
		}
		return platformVersion;
	}
	
	public static Point getScreenPixelSize(){
		WindowManager wm = (WindowManager)(WeatherWhiskersApplication.getAppInstance().getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		// Width and height are what the default display reports in pixels, so they follow the
		// current orientation.
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		return new Point(screenWidth, screenHeight);
	}
	
	public static String getScreenDiagonalInches(Context mContext)
	{	 
	   DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
	   double x, y;    
	      x = dm.xdpi;
	      y = dm.ydpi;
	 int  widthPixels =  dm.widthPixels, heightPixels = dm.heightPixels; 
	  double screenDiagonalSize;
	      // Width is divided by the x dpi and height by the y dpi.
	      x  = widthPixels / x; 
	      y  = heightPixels / y; 
	   screenDiagonalSize =   Math.sqrt(Math.pow(x, 2)+Math.pow(y,2));
	   // The string is formatted with the default locale, so the decimal separator may be a comma
	   // on some devices.
	   return (String.format("%.2f", screenDiagonalSize));
	}
	
	public static String getPixelDensity()
	{
		WeatherWhiskersApplication app = WeatherWhiskersApplication.getAppInstance();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();

        // Any density that is not one of the named constants falls back to "mdpi", the same as a
        // real medium density.
        switch(metrics.densityDpi){
        case DisplayMetrics.DENSITY_TV:
        	return "tvdpi";
        case DisplayMetrics.DENSITY_HIGH:
        	return  "hdpi";
        case DisplayMetrics.DENSITY_LOW:
        	return "ldpi";
        case DisplayMetrics.DENSITY_MEDIUM:
        	return "mdpi";
        case DisplayMetrics.DENSITY_XHIGH:
        	return "xhdpi";
        case DisplayMetrics.DENSITY_XXHIGH:
        	return "xxhdpi";
        case DisplayMetrics.DENSITY_XXXHIGH:
        	return "xxxhdpi";
        	default:
        		return "mdpi";
        }
	}
	
	public static boolean longOrNotLong()
	{
		WeatherWhiskersApplication app = WeatherWhiskersApplication.getAppInstance();
        // The value comes from a bool resource, so the device's resource qualifiers decide which
        // file supplies it.
        return app.getResources().getBoolean(R.bool.longScreen);
	}
	
	public static String getScreenAspect()
	{
		String aspect;

        boolean isLong = longOrNotLong();
        if(isLong){
        	aspect = "l";
        } else {
        	aspect = "nl";
        }
		return aspect;
	}
	
	public static String getScreenCategory()
	{
		//THE PREFERRED APPROACH IS TO HANDLE EACH CASE BY BUILDING THE ALTERNATE ASSETS FOLDERS - I.E. IMAGES-XLARGE-NLONG, ETC, ETC
		
        String bucket = "";
        
        Resources resources = WeatherWhiskersApplication.getAppInstance().getResources();
        Configuration config = resources.getConfiguration();
        
        // Only the size bits of screenLayout are compared; normal and undefined sizes both fall to
        // "m".
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {

	        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	        	bucket = "xl";
	            break;

	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        	bucket = "l";
	            break;

	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        	bucket = "s";
	            break;

	        default:
	        	bucket = "m";
	            break;
        }
        return bucket;
	}
}
