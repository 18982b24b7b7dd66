package com.elrovan.weatherwhiskers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts the app as a device would. It has created
 * WeatherWhiskersApplication from the manifest; this launches the manifest's launcher activity,
 * lets the app's background work and the main looper run, then prints what the main screen shows
 * with a screenshot in target/screenshots/main.png, then opens the drawer and the cat packs and
 * does the same for them (drawer.png, packs.png). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device's last GPS fix, for the current location page.
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.71);
		fix.setLongitude(-74.0);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		System.out.println("== main screen: " + activity.getActionBar().getTitle());
		print(activity.getWindow().getDecorView());
		shot(activity, "main");
		// The drawer and the cat packs, as the action bar's home button and "More Cats" open them.
		activity.sendBroadcast(new Intent(Constants.INTENT_ACTION_TOGGLE));
		Looping.settle(activity);
		System.out.println("== drawer");
		print(activity.findViewById(R.id.left_drawer));
		shot(activity, "drawer");
		activity.sendBroadcast(new Intent(Constants.INTENT_ACTION_MORE_CATS_AD));
		Looping.settle(activity);
		System.out.println("== cat packs");
		print(activity.findViewById(R.id.cat_packs_panel));
		shot(activity, "packs");
	}

	private static void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshots/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
