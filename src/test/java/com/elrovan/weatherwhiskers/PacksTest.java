/*
 * Tests the pack list in the main activity's pack fragment. This covers switching packs on and
 * off, purchases that come back unpaid or are completed by the test, a deep link to a pack
 * preview, and the promotion dialog on some launches. switchPack holds the AsyncTask work a click
 * starts, reads the preferences file as it stands before that work runs, then releases the work
 * and waits for the progress dialog to close. relaunch tears down the previous activity, launches
 * again, and runs any ads update service the launch started.
 */
package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elrovan.weatherwhiskers.Looping.startedServices;
import static com.elrovan.weatherwhiskers.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovan.weatherwhiskers.iabutil.IabHelper;
import com.elrovan.weatherwhiskers.iabutil.IabResult;
import com.elrovan.weatherwhiskers.iabutil.Purchase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: cat packs switched on and off, purchases (unpaid, or made to succeed by the test), the promotion pop-up. */
@RunWith(RobolectricTestRunner.class)
public class PacksTest {
	/**
	 * Pack SKUs. They also serve as the preference keys that mark a pack as purchased.
	 */
	private static final String MOVIES = PurchaseItems.SKU_PACK_MOVIES;
	private static final String MASTERPIECES = PurchaseItems.SKU_PACK_MASTERPIECES;
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<WeatherWhiskersMainActivity> controller;
	private WeatherWhiskersMainActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		// Local weather is switched off for every test in this class.
		prefs.edit().putBoolean(Constants.LOCAL_WEATHER_ENABLED, false).putBoolean("seenPackControlTut", true).commit();
		// Static state outlives a test in Robolectric's sandbox: start from the first launch's packs.
		WeatherWhiskersApplication.locationList.clear();
		Packs.packsList.clear();
		Packs.currentPacksSet.clear();
		Packs.currentPacks.clear();
		// Rebuilds the current packs the way the first launch sets them, which makes Original the
		// only pack on.
		Packs.firstLoadCurrentPacks(app);
	}

	/** Starts the launcher and waits for the pack list the version check loads from the stand-in. */
	private void launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup creates, starts and resumes. The pack fragment's view exists after this call.
		controller = Robolectric.buildActivity(WeatherWhiskersMainActivity.class, launch).setup();
		activity = controller.get();
		CatPackFragment packs = (CatPackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cat_packs);
		list = (ListView) packs.getView().findViewById(android.R.id.list);
		// The pack list is filled in the background, so this polls until at least three packs are
		// shown.
		waitFor(() -> list.getAdapter().getCount() >= 3);
	}

	/** The row's button of the pack with this title, as the list's adapter makes it. */
	private Button button(String title) {
		// Matches by the title at Packs.getPackByIndex(i), which assumes the list's positions
		// follow Packs' index order. A title with no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Packs.getPackByIndex(i).getPackTitle().equals(title))
				return (Button) list.getAdapter().getView(i, null, list).findViewById(R.id.btnPurchase);
		}
		throw new AssertionError("no pack " + title);
	}

	/**
	 * Clicks, reads the saved preferences as a restart would find them before the switch's
	 * background work runs, then lets it run until the progress dialog is gone.
	 */
	private String switchPack(String title) throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, every AsyncTask the click starts puts its runnable into held instead of
		// running it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		button(title).performClick();
		// Reads the default preferences XML straight from the data directory, so the result shows
		// what was committed to disk at click time.
		String saved = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
		// Restores the normal executor before the held runnables go to the thread pool.
		ShadowPausedAsyncTask.reset();
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// The switch shows a progress dialog while its work runs, and the test waits for it to
		// close.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		return saved;
	}

	@Test
	public void packSwitchesOnAndOffButTheLastStaysOn() throws Exception {
		// Marks Movies as purchased, then reloads packs with current packs cleared.
		prefs.edit().putBoolean(MOVIES, true).commit();
		Packs.currentPacks.clear();
		Packs.loadPacks(app); // a later start, with the packs the first one saved
		launch();
		// A purchased pack that is off has a button starting with "Unleash".
		assertTrue(button("Movies").getText().toString().startsWith("Unleash"));
		// The file already names Movies before the background work runs. Afterwards Original and
		// Movies are both on.
		assertTrue(switchPack("Movies").contains("<string>Movies</string>"));
		assertEquals(new HashSet<String>(Arrays.asList("Original", "Movies")), new HashSet<String>(Packs.currentPacks));
		assertTrue(button("Movies").getText().toString().contains("Tap 2 turn off"));
		// Turning Original off removes it from the saved file at once, leaving Movies as the only
		// pack.
		assertFalse(switchPack("Original").contains("<string>Original</string>"));
		assertEquals(Arrays.asList("Movies"), Packs.currentPacks);
		// Clicking the last pack that is on only shows the toast. Neither currentPacks nor the
		// saved current_packs changes.
		button("Movies").performClick();
		assertEquals("Oops! U must have at least 1 pack selected!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Movies"), Packs.currentPacks);
		assertEquals(new HashSet<String>(Arrays.asList("Movies")), prefs.getStringSet("current_packs", null));
	}

	@Test
	public void purchasesAnsweredUnpaidUnlockNothing() throws Exception {
		launch();
		// Starts a pack purchase, then the no-ads row's purchase. With no paid result, neither one
		// unlocks anything.
		button("Masterpieces").performClick();
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, DrawerActions.NO_MORE_ADS, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean(MASTERPIECES, false));
		assertFalse(Packs.getPackBySku(MASTERPIECES).getPackPurchased());
		assertEquals(Arrays.asList("Original"), Packs.currentPacks);
		assertFalse(prefs.getBoolean("AdsCode", false));
	}

	@Test
	public void purchaseMadeToSucceedUnlocksItsPackOrTurnsAdsOff() throws Exception {
		launch();
		button("Masterpieces").performClick();
		// The observer's finished listener is called directly with an OK result, as if billing had
		// completed.
		IabHelper.OnIabPurchaseFinishedListener listener = WeatherWhiskersMainActivity.mPurchaseObserver.mPurchaseFinishedListener;
		IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "test purchase");
		listener.onIabPurchaseFinished(ok, new Purchase(MASTERPIECES, ""));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Unlocking runs behind a progress dialog, and the checks wait until it closes.
		waitFor(() -> !progress.isShowing());
		assertTrue(prefs.getBoolean(MASTERPIECES, false));
		assertTrue(Packs.getPackBySku(MASTERPIECES).getPackPurchased());
		assertTrue(Packs.currentPacks.contains("Masterpieces"));
		assertTrue(button("Masterpieces").getText().toString().contains("Tap 2 turn off"));
		// A pack purchase leaves AdsCode unset. Only the ads-free SKU sets it.
		assertFalse(prefs.getBoolean("AdsCode", false));
		listener.onIabPurchaseFinished(ok, new Purchase(PurchaseItems.SKU_ADSFREE, ""));
		assertTrue(prefs.getBoolean("AdsCode", false));
	}

	@Test
	public void deepLinkOpensItsPackPreviewWhichClosesWhenAPackSwitches() throws Exception {
		launch(); // an earlier launch has stored the pack list
		// The link's path names the pack at index 1, whose title the preview intent must carry.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weatherwhiskers://pack/1"));
		ActivityController<WeatherWhiskersMainActivity> linked = Robolectric.buildActivity(WeatherWhiskersMainActivity.class, link).setup();
		Intent started = nextStartedPreview();
		assertEquals(Packs.getPackByIndex(1).getPackTitle(), started.getStringExtra("passedPackName"));
		// Recreating the linked activity must not start a second preview.
		linked.recreate(); // the device turned: the link is not followed again
		assertNull(nextStartedPreview());
		// The preview is built from the captured intent, so it receives the same extras.
		CatPackPreviewActivity preview = Robolectric.buildActivity(CatPackPreviewActivity.class, started).setup().get();
		// The close-preview broadcast sent from the main activity finishes the open preview.
		linked.get().sendBroadcast(new Intent(Constants.INTENT_ACTION_CLOSE_PREVIEW));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preview.isFinishing());
	}

	/** The next pack preview the app started, or null. */
	private Intent nextStartedPreview() {
		// Runs the main looper first so posted starts are recorded. Then it drains the started
		// activities, discarding any that are not previews.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf((Application) app).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(CatPackPreviewActivity.class.getName())) return i;
		return null;
	}

	/** The promotion dialog on screen, or null. */
	private static Dialog adsDialog() {
		// The promotion dialog is the showing one that contains btn_yes.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.btn_yes) != null) return d;
		return null;
	}

	/** Runs the ads service whenever the app has started it, as the device would. */
	private void runStartedAdsService() {
		// startedServices drains the whole start queue. Each start of the ads service is built and
		// its run called directly.
		for (Intent i : startedServices(WeatherWhiskersAdsUpdateService.class))
			Robolectric.buildService(WeatherWhiskersAdsUpdateService.class, i).create().get().run();
	}

	/** The user leaves the app and opens it again from the launcher. */
	private void relaunch() throws Exception {
		// The previous activity is paused, stopped and destroyed before a new one launches.
		if (controller != null) controller.pause().stop().destroy();
		launch();
		runStartedAdsService();
	}

	@Test
	public void popupShowsOnEveryNthLaunchTakingTurnsAndEachYesActs() throws Exception {
		// Runs the service the setUp launch state started, before any relaunch counts.
		runStartedAdsService(); // the app's start saves the ads list
		Set<String> titles = new HashSet<String>();
		// Runs five rounds. In each, launchCount - 1 relaunches show no dialog and the next one
		// shows it. Five distinct titles must appear across the rounds.
		for (int unit = 0; unit < 5; unit++) {
			for (int n = 1; n < AdsUnit.launchCount; n++) {
				relaunch();
				assertNull(adsDialog());
			}
			relaunch();
			Dialog ad = adsDialog();
			String title = ((TextView) ad.findViewById(R.id.tv_title)).getText().toString();
			titles.add(title);
			ad.findViewById(R.id.btn_yes).performClick();
			// One second of main-looper time lets the dialog close and its action run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(ad.isShowing());
			// The activity the yes button started, or null when its action is a broadcast.
			Intent started = shadowOf(activity).getNextStartedActivity();
			// Each promotion title has its own action: one broadcast, a store details link, or the
			// Movies pack preview.
			if (title.equals("Moar cats inside")) {
				List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
				assertEquals(Constants.INTENT_ACTION_MORE_CATS_AD, sent.get(sent.size() - 1).getAction());
			} else if (title.equals("Try Purrfect Puzzles")) {
				assertEquals("market://details?id=com.example.purrfectpuzzles", started.getDataString());
			} else if (title.equals("Kittehs at teh Moviez")) {
				// "buy cats" opens the pack's preview; its button buys the pack, unpaid here.
				assertEquals(MOVIES, started.getStringExtra("passedPackSku"));
				CatPackPreviewActivity preview = Robolectric.buildActivity(CatPackPreviewActivity.class, started).setup().get();
				LinearLayout images = (LinearLayout) preview.findViewById(R.id.preview_images);
				// The Movies preview shows two images, with "Cat Wars" first, and a buy button
				// with the price.
				assertEquals(2, images.getChildCount());
				assertEquals("Cat Wars", ((TextView) images.getChildAt(0).findViewById(R.id.tv_preview_name)).getText().toString());
				Button buy = (Button) preview.findViewById(R.id.btn_preview_pack);
				assertEquals("Buy - $0.99 USD", buy.getText().toString());
				// Buying from the preview starts a purchase, but no paid result arrives, so Movies
				// stays unmarked.
				buy.performClick();
				assertFalse(prefs.getBoolean(MOVIES, false));
			}
		}
		// All five promotions appeared, and none of their actions turned ads off.
		assertEquals(5, titles.size());
		assertFalse(prefs.getBoolean("AdsCode", false));
	}
}
