/*
 * Shows the About screen: it builds a tinted action bar, inflates the layout, and sends taps on
 * its six text links through one shared click handler. onCreate must run first, because onClick
 * tells the links apart by comparing the clicked view with the fields that onCreate fills; a tap
 * on any other view does nothing. The rate link and the weather link leave the app through view
 * intents. The other links open screens inside the app, and the action bar's up arrow closes this
 * screen.
 */
package com.elrovan.weatherwhiskers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Each link field is assigned in onCreate, and onClick matches views against these fields by
     * identity, so they must be set before any click arrives.
     */
    private TextView rateUsClickable;
    private TextView tutorialClickable;
    private TextView eulaClickable;
    private TextView privacyClickable;
    private TextView meetTeamClickable;
    private TextView wundergroundClickable;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Alpha 150 out of 255 makes the bar about 59 percent opaque, so the content behind it
        // shows through.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#2996d1"));
        colorDrawable.setAlpha(150);
        getActionBar().setBackgroundDrawable(colorDrawable);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The font tag in the parsed HTML makes the title text white.
        getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.about) + "</font>"));
		
		setContentView(R.layout.activity_about);
		
		rateUsClickable = (TextView)findViewById(R.id.tv_rate);
		tutorialClickable = (TextView)findViewById(R.id.tv_tutorial);
		eulaClickable = (TextView)findViewById(R.id.tv_eula);
		privacyClickable = (TextView)findViewById(R.id.tv_privacy);
		meetTeamClickable = (TextView)findViewById(R.id.tv_meet_team);
		wundergroundClickable = (TextView) findViewById(R.id.tv_wunderground);
		
		rateUsClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tutorialClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		eulaClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		privacyClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		meetTeamClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		wundergroundClickable.setTypeface(Typefaces.tf_archivo_narrow_regular);
		
		rateUsClickable.setOnClickListener(this);
		tutorialClickable.setOnClickListener(this);
		eulaClickable.setOnClickListener(this);
		privacyClickable.setOnClickListener(this);
		meetTeamClickable.setOnClickListener(this);
		wundergroundClickable.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Matching by identity works because one listener instance, this activity, serves all six
		// views.
		if (v == rateUsClickable) {
			// The market scheme is tried first. If no app handles it, startActivity throws
			// ActivityNotFoundException and the web store page opens instead.
			try {
				//try to market protocol
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrovan.weatherwhiskers")));
		    } catch (ActivityNotFoundException anfe) {
		    	//market app not installed, use browser
		    	startActivity(new Intent(Intent.ACTION_VIEW,
		    			Uri.parse("http://play.google.com/store/apps/details?id=com.elrovan.weatherwhiskers")));
		    }
		} else if (v == tutorialClickable) {
			Intent myIntent = new Intent(this, TutorialActivity.class);
			myIntent.putExtra("tutorialAbout", 1);
			startActivity(myIntent);
		} else if (v == eulaClickable) {
			startActivity(new Intent(this, TermsConditionsActivity.class));
		} else if (v == privacyClickable) {
			startActivity(new Intent(this, PrivacyPolicyActivity.class));
		} else if (v == meetTeamClickable) {
			startActivity(new Intent(this, AboutUsActivity.class));
		} else if (v == wundergroundClickable) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.wunderground.com/")));
		}
	}
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        // The up arrow finishes this activity, which returns to the screen below it. Any other
        // item goes to the superclass, and its answer is returned.
        switch (item.getItemId()) {
            //close and go back
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
