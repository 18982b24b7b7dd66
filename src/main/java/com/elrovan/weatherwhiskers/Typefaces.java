package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts, loaded once from assets/fonts by WeatherWhiskersApplication.onCreate.
 */
public class Typefaces {

	public static Typeface tf_archivo_narrow_regular;
	public static Typeface tf_archivo_narrow_bold;
	public static Typeface tf_weather_symbols;

	public static void loadTypefaces(Context context) {
		tf_archivo_narrow_regular = Typeface.createFromAsset(context.getAssets(), "fonts/ArchivoNarrow-Regular.ttf");
		tf_archivo_narrow_bold = Typeface.createFromAsset(context.getAssets(), "fonts/ArchivoNarrow-Bold.ttf");
		tf_weather_symbols = Typeface.createFromAsset(context.getAssets(), "fonts/WeatherSymbols.ttf");
	}
}
