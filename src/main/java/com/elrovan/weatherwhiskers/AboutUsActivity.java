package com.elrovan.weatherwhiskers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.HashMap;
import java.util.Map;

/**
 * "Meet the team": a text telling who made the app.
 */
public class AboutUsActivity extends FragmentActivity {
	private MMUnifiedLogging unifiedLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#2996d1"));
		colorDrawable.setAlpha(150);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.meet_the_team) + "</font>"));
		setContentView(R.layout.activity_about_us);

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
