package com.elrovan.weatherwhiskers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the part of the tutorial its extra asks for ("tutorialPackConfig" from the cat packs, else the
 * "tutorialAbout" part) and closes when Done is tapped.
 */
public class TutorialActivity extends FragmentActivity {
	private static final String TAG = "TutorialActivity";

	private MMUnifiedLogging unifiedLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#2996d1"));
		colorDrawable.setAlpha(150);
		getActionBar().setBackgroundDrawable(colorDrawable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.tutorial) + "</font>"));
		setContentView(R.layout.activity_tutorial);

		boolean packConfig = getIntent().getIntExtra("tutorialPackConfig", 0) == 1;
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "packConfig:" + packConfig);
		findViewById(packConfig ? R.id.tutorial_pack_config : R.id.tutorial_about).setVisibility(View.VISIBLE);
		findViewById(R.id.tutorial_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("label", "done");
				myParam.put("type", "button");
				unifiedLog.logEvent(TutorialActivity.this, "UIControl", myParam);
				finish();
			}
		});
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
