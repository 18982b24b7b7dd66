package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Lets the app's background work and main looper run, for the tests and the start. */
class Looping {

	/** Runs the main looper until done holds (at most 20 s), then asserts it. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s; the sleep lets background threads progress between
		// idles.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}

	/** The starts of this service the app asked for, taken off the queue with all the others. */
	static List<Intent> startedServices(Class<? extends Service> service) {
		List<Intent> starts = new ArrayList<Intent>();
		// Drains the whole queue: starts of other services are discarded and a later call will not
		// see them.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (service.getName().equals(i.getComponent().getClassName())) starts.add(i);
		return starts;
	}

	/** Lets a second of frames pass; the drawers slide as they are drawn. */
	static void settle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height would make createBitmap
		// throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			// 60 frames of 17 ms, about one second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			root.draw(canvas);
		}
	}
}
