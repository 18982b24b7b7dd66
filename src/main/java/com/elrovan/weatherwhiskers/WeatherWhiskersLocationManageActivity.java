package com.elrovan.weatherwhiskers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;

/**
 * Hosts the location management fragment; intents are inspected only while online.
 */
public class WeatherWhiskersLocationManageActivity extends FragmentActivity {
	private static final String TAG = "WeatherWhiskersLocationManageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_weather_whiskers_location_management);
		handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.weather_whiskers_location_manage_menu,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so later getIntent() calls see the newest intent, not the one that created the
		// activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Offline or null intents are ignored entirely.
		if (intent != null && NetworkUtility.isOnline(this)) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				// search intents are not handled here
			} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "action view");
			}
		}
	}
}
