package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elrovan.weatherwhiskers.Looping.startedServices;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telvaren.lib.AppRater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Issue 10: remote configuration, version check, pack list and the rate prompt (stand-in server up). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private final WeatherWhiskersApplication app = (WeatherWhiskersApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ccsToConditionListMergesSecondPack() throws Exception {
		Packs.currentPacks.add("Movies");
		new AsyncTaskGetConfigUrl().execute();
		idle();
		assertEquals("https://config.catforecast.example/config/Original.json", prefs.getString("config_url", null));
		assertFalse(prefs.getBoolean("ccs_response_error", true));
		Robolectric.buildService(WeatherWhiskersConfigurationService.class, startedServices(WeatherWhiskersConfigurationService.class).get(0)).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < 300 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) Thread.sleep(100);
		long inADay = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(inADay > 86000000L && inADay <= 86400000L);
		idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> Constants.INTENT_ACTION_CONFIGURATION_UPDATED.equals(i.getAction())));
		assertEquals(2, app.getSharedPreferences("config_file", 0).getStringSet("conditionsArray", null).size());
		List<String> rainHeads = new ArrayList<String>();
		for (Asset a : Condition.getConditionByNameTempDate("Rain", 50, 0, 0).getAssetsList()) rainHeads.add(a.getCatHeadImage());
		rainHeads.sort(null);
		assertEquals(Arrays.asList("http://images.catforecast.example/movies_rain_head.png",
				"http://images.catforecast.example/original_rain_head.png"), rainHeads);
	}

	@Test
	public void ccsErrorTakesTheBackupAndFlags() {
		Packs.currentPacks.set(0, "No Such Pack");
		new AsyncTaskGetConfigUrl().execute();
		idle();
		assertEquals("https://assets.example/images/ccs/config/ccssample_nlm.json", prefs.getString("config_url", null));
		assertTrue(prefs.getBoolean("ccs_response_error", false));
		assertEquals(1, startedServices(WeatherWhiskersConfigurationService.class).size());
	}

	@Test
	public void deprecatedConfigAsksAgainAtMostTwice() throws Exception {
		for (int call = 0; call < 3; call++) {
			prefs.edit().putString("config_url", "https://config.catforecast.example/config/Old%20Original.json").commit();
			WeatherWhiskersConfigurationService.checkAndUpdateConfiguration(app);
			idle();
		}
		assertEquals(2, prefs.getInt("ccs_retry_count", 0));
		assertEquals(2, startedServices(WeatherWhiskersConfigurationService.class).size());
	}

	private Activity versionCheck() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		new OnlineVersionCheck(activity, app.getString(R.string.version_url)).getVersion(0);
		idle();
		return activity;
	}

	@Test
	public void sameVersionNoPromptAndNewerPackVersionRefreshesPacks() {
		prefs.edit().putInt(com.telvaren.lib.Consts.TEST_GROUP_PREF, 1).commit();
		versionCheck();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, prefs.getInt("packLatestVersion", 0));
		assertEquals(app.getString(R.string.group_b_pack_config_url), prefs.getString("config_pack_url", null));
		assertEquals(3, Packs.getPackSize());
	}

	@Test
	public void newerVersionPromptsAndNoWaitsLonger() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		app.getSharedPreferences("CheckVersion", 0).edit().putLong("date_firstlaunch", 1).commit();
		Activity activity = versionCheck();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.getSharedPreferences("CheckVersion", 0).getBoolean("WaitLonger", false));
		// A later check whose request fails keeps the earlier answer, and waits longer after the No.
		new OnlineVersionCheck(activity, "http://no-such-host.invalid/version").getVersion(0);
		idle();
		assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void packWithoutPreviewImagesIsListed() {
		app.getSharedPreferences("config_pack_file", Context.MODE_PRIVATE).edit().putString("packs", "[{\"packImagePortrait\":\"p.png\","
				+ "\"packImageLandscape\":\"l.png\",\"packTitle\":\"Soon\",\"packTitleLol\":\"Soon\",\"packPrice\":\"$1\",\"packSku\":\"soon\",\"previewImages\":[]}]").commit();
		assertTrue(Packs.updatePackList());
		assertEquals("Soon", Packs.getPackByIndex(0).getPackTitle());
	}

	@Test
	public void ratePromptFromTheNthLaunchAgainNLaunchesAfterLaterUntilDontShowAgain() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
		AlertDialog rate = null;
		// The first prompt is put off with "l8r", the second turned down with "Nope.".
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			for (int launch = 1; launch < GlobalVars.appRateOpenAmount; launch++) {
				AppRater.app_launched(activity, app.getUnifiedLog(), GlobalVars.appRateOpenAmount);
			}
			assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
			AppRater.app_launched(activity, app.getUnifiedLog(), GlobalVars.appRateOpenAmount);
			AlertDialog love = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			love.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Rate Us", shadowOf(rate).getTitle());
			rate.getButton(button).performClick();
			idle();
		}
		assertTrue(rater.getBoolean("dontshowagain", false));
		AppRater.app_launched(activity, app.getUnifiedLog(), GlobalVars.appRateOpenAmount);
		assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(GlobalVars.appRateOpenAmount, rater.getLong("launch_count", 0));
	}
}
