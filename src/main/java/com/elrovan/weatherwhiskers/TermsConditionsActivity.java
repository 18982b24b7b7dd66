package com.elrovan.weatherwhiskers;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows the terms page in a web view, as PrivacyPolicyActivity shows the privacy page; offline, the view stays empty.
 */
public class TermsConditionsActivity extends AboutPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpPage(R.string.terms_conditions, R.layout.activity_terms_privacy);

		if (NetworkUtility.isOnline(this)) {
			WebView wv = (WebView) findViewById(R.id.webView1);
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			wv.loadUrl("http://www.privacy-site.example/android/terms/");
		}
	}
}
