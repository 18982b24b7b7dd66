package com.elrovan.weatherwhiskers;

import android.app.SearchManager;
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
		setContentView(R.layout.activity_weather_whiskers_location_manage);
		handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The hosted fragment adds this screen's menu (and handles it), so it is not added twice.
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
				// A chosen suggestion names its place in the last segment of its data (searchable.xml);
				// a typed search without a suggestion carries the typed text. The place is saved on the
				// broadcast (WeatherWhiskersApplication), and the main screen gains its page.
				String name = intent.getData() != null ? intent.getData().getLastPathSegment() : intent.getStringExtra(SearchManager.QUERY);
				WeatherWhiskersApplication.locationList.add(new Location(name));
				sendBroadcast(new Intent(Constants.INTENT_ACTION_LOCATION_ADD));
			} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "action view");
			}
		}
	}
}
