package com.elrovan.weatherwhiskers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the terms page in a web view, as PrivacyPolicyActivity shows the privacy page; offline, the view stays empty.
 */
public class TermsConditionsActivity extends FragmentActivity {
	private MMUnifiedLogging unifiedLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#2996d1"));
		colorDrawable.setAlpha(150);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.terms_conditions) + "</font>"));
		setContentView(R.layout.activity_terms_privacy);

		if (NetworkUtility.isOnline(this)) {
			WebView wv = (WebView) findViewById(R.id.webView1);
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			wv.loadUrl("http://www.privacy-site.example/android/terms/");
		}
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
