package com.elrovan.weatherwhiskers;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the part of the tutorial its extra asks for ("tutorialPackConfig" from the cat packs, else the
 * "tutorialAbout" part) and closes when Done is tapped.
 */
public class TutorialActivity extends AboutPageActivity {
	private static final String TAG = "TutorialActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpPage(R.string.tutorial, R.layout.activity_tutorial);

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
	}
}
