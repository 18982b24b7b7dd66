package com.elrovan.weatherwhiskers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.HashMap;
import java.util.Map;

/**
 * A page that About opens, in the style of PrivacyPolicyActivity: tinted action bar with home as
 * up, and its views and home taps logged.
 */
public abstract class AboutPageActivity extends FragmentActivity {
	protected MMUnifiedLogging unifiedLog;

	/**
	 * Tints and titles the action bar, sets the page's layout and logs the view.
	 */
	protected void setUpPage(int titleId, int layoutId) {
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#2996d1"));
		colorDrawable.setAlpha(150);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(titleId) + "</font>"));
		setContentView(layoutId);

		unifiedLog = ((WeatherWhiskersApplication) getApplication()).getUnifiedLog();
		unifiedLog.logEvent(this, "ApplicationView");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		final Map<String, String> myParam = new HashMap<String, String>();

		switch (item.getItemId()) {
		case android.R.id.home: {
			myParam.put("label", "home");
			myParam.put("type", "menu-item");
			unifiedLog.logEvent(this, "UIControl", myParam);
			finish();
			processed = true;
			break;
		}
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onResume() {
		super.onResume();
		unifiedLog.awakeFromBackground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unifiedLog.prepareForBackground();
	}
}
