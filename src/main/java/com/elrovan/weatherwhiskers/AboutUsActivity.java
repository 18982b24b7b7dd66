package com.elrovan.weatherwhiskers;

import android.os.Bundle;

/**
 * "Meet the team": a text telling who made the app.
 */
public class AboutUsActivity extends AboutPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpPage(R.string.meet_the_team, R.layout.activity_about_us);
	}
}
