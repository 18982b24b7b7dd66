package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: About's rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private final AboutActivity about = Robolectric.setupActivity(AboutActivity.class);

	private Intent click(int row) {
		about.findViewById(row).performClick();
		return shadowOf(about).getNextStartedActivity();
	}

	/** Opens the screen the row starts, checks its home (up) closes it, and returns it. */
	private Activity open(int row, Class<?> screen) {
		Intent intent = click(row);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static String page(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	private void addApp(String url, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void rowsOpenTheirScreensAndLinks() {
		assertEquals("http://www.privacy-site.example/android/terms/", page(open(R.id.tv_eula, TermsConditionsActivity.class)));
		assertEquals("http://www.privacy-site.example/android/privacy/", page(open(R.id.tv_privacy, PrivacyPolicyActivity.class)));
		open(R.id.tv_meet_team, AboutUsActivity.class);
		assertEquals("http://www.wunderground.com/", click(R.id.tv_wunderground).getDataString());
	}

	@Test
	public void privacyPageOfflineShowsNoPage() {
		shadowOf((ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(page(open(R.id.tv_privacy, PrivacyPolicyActivity.class)));
	}

	@Test
	public void rateFallsBackToTheBrowserWithoutMarketApp() {
		shadowOf(about.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.elrovan.weatherwhiskers";
		String market = "market://details?id=com.elrovan.weatherwhiskers";
		addApp(web, "com.example.browser");
		assertEquals(web, click(R.id.tv_rate).getDataString());
		addApp(market, "com.example.market");
		assertEquals(market, click(R.id.tv_rate).getDataString());
	}

	@Test
	public void tutorialShowsThePartItsExtraAsksFor() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
				new Intent(about, TutorialActivity.class).putExtra("tutorialPackConfig", 1)).setup().get();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_pack_config).getVisibility());
		assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_about).getVisibility());
		tutorial.findViewById(R.id.tutorial_done).performClick();
		assertTrue(tutorial.isFinishing());
		// from About, the About part
		assertEquals(View.VISIBLE, open(R.id.tv_tutorial, TutorialActivity.class).findViewById(R.id.tutorial_about).getVisibility());
	}
}
