/*
 * Static helpers shared across the app: reading a text asset, finding a drawable ID by name
 * through reflection, stamping a text watermark on a bitmap, decoding a downsampled resource
 * bitmap, converting dp to pixels, saving a flag that switches ads off, and building a string in
 * two typefaces. The public static fields are mutable process-wide state that other classes read
 * and write. The watermark methods depend on WeatherWhiskersApplication.getAppInstance() and
 * Typefaces.tf_archivo_narrow_bold being ready before they are called.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Utility {

	/**
	 * These start as null, and the flag starts as false, each time the process starts; anything
	 * reading them must handle that until they are assigned.
	 */
	public static String senderId = null;
	public static String gcm_registration_host = null;
	public static String mobile_application_id = null;
	public static String cat_content_server_host = null;

	public static boolean NOTIFICATION_REGISTERED = false;

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
	 * IOException while opening or reading is logged and returns null, so callers must check for
	 * null.
	 */
	public static String loadJSONFromAsset(Context mContext, String fileName) {

		String json = null;
		InputStream is;
		try {
			is = mContext.getAssets().open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		return json;
	}

	/**
	 * Resolves a drawable by matching forecastSymbol exactly against the field names of
	 * R.drawable. The field is static, so the object passed to getInt is ignored. An unknown name
	 * or any reflection failure is logged and returns -1, which callers must treat as "no
	 * drawable".
	 */
	public static int getResId(String forecastSymbol) {

		int drawableId = -1;
		try {
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getDeclaredField(forecastSymbol);
			drawableId = field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawableId;
	}

	/**
	 * Copies src into a new bitmap of the same size and config, then draws the text near a corner
	 * that depends on orientation. Integer math gives, for 1600x900 landscape, x = 1600*11/16 =
	 * 1100 and y = 900*19/20 = 855, and for 900x1600 portrait, x = 900*11/20 = 495 and y = 1600/6
	 * = 266.
	 */
	public static Bitmap watermark(Bitmap src, String watermark,
			int text_color, int text_alpha) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(text_color);
		// Called after setColor, so this alpha replaces whatever alpha text_color carried.
		paint.setAlpha(text_alpha);
		paint.setTextSize(WeatherWhiskersApplication.getAppInstance().getResources().getDimensionPixelSize(R.dimen.font_size_watermark));
		paint.setTypeface(Typefaces.tf_archivo_narrow_bold);
		paint.setAntiAlias(true);
		paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(26, 0, 0, 0));

		if (w > h) {
			canvas.drawText(watermark, w * 11 / 16, h * 19 / 20, paint);
		} else {
			canvas.drawText(watermark, w * 11 / 20, h / 6, paint);
		}

		return result;
	}

	public static Bitmap watermark(Bitmap src) {
		return Utility.watermark(src, "WeatherWhiskers.com", Color.WHITE, 127);
	}

	/**
	 * Decodes at half width and half height, which is a quarter of the pixels, in RGB_565 at two
	 * bytes per pixel with no alpha channel. A failure to close the stream is only logged, and the
	 * bitmap is still returned.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmap;
	}

	/**
	 * Scales by the display density and then truncates: at density 1.5, 10 dp gives 15 px and 3 dp
	 * gives 4.5, which becomes 4.
	 */
	public static int getPXFromDP(Context mContext, int dpValue){
		Resources r = mContext.getResources();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Writes the flag synchronously with commit before showing the toast. Toast needs a thread
	 * with a Looper, such as the main thread.
	 */
	public static void turnOffAds(Context mContext){
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.edit().putBoolean("AdsCode", true).commit();
        Toast.makeText(mContext, "No More Ads!!!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Concatenates both strings and spans type1 over [0, text1.length()) and type2 over the rest.
	 * For "72" and "°F" the spans are 0–2 and 2–4. EXCLUSIVE_EXCLUSIVE keeps text inserted at a
	 * span's edges outside that span.
	 */
	public static Spannable createMultiTypeString(Typeface type1, Typeface type2, String text1, String text2){
		Spannable spannable = new SpannableString(text1+text2);
		spannable.setSpan(new CustomTypefaceSpan("sans-serif", type1), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CustomTypefaceSpan("sans-serif", type2), text1.length(), text1.length()+text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

}
