/*
 * Runs a full-screen, non-interactive screensaver that cycles through the background images of the
 * known weather conditions, one image per second. The condition list is loaded when the window
 * attaches. Dreaming starts the cycle, subject to a Wi-Fi-only preference, and stopping clears the
 * running flag and removes pending posts. The cycle is a self-reposting runnable on a main-thread
 * Handler: it picks each condition's landscape or portrait image by the current orientation and
 * loads it through Universal Image Loader.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class WeatherWhiskersDaydream extends DreamService{
	
	private boolean mStarted;
    private ImageView mImgSwitcher;
    private ArrayList<Condition> mConditionList;
    ImageView imageView;
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected AbsListView listView;
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.e("Weather Whiskers Dream", "OnAttachedToWindow()");
        // Because the dream is non-interactive, a touch or key press ends it instead of reaching
        // the view.
        setInteractive(false);

	    setFullscreen(true);
        setContentView(R.layout.dream);

        options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
                
        mImgSwitcher =(ImageView) findViewById(R.id.imageSwitcher1);
		// The list is loaded once per attach, so condition changes made while the window exists
		// are not seen until it attaches again.
		mConditionList = Condition.getAllConditions();
    }

    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
	    // With the preference off, which is its default, the cycle starts whatever the network
	    // state; with it on, only a connected Wi-Fi network starts it.
	    if (isWifiOnly()) {
            if (isWifiOn()) start();
        } else {
            start();
        }
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
	// Clearing the flag makes a run already in progress skip its repost, and removeCallbacks drops
	// any run still queued.
	mStarted = false;	
	mHandler.removeCallbacks(mJuggle);
    }

    private final Handler mHandler = new Handler();
    private final Runnable mJuggle = new Runnable() {
        // The index is a field of the runnable, so a later dream session resumes where the last
        // one stopped rather than at the first condition.
        int i = 0;
        @Override
        public void run() {
            String catBgImageName;
            // Orientation is read on every tick, so a rotation takes effect with the next image.
            int mOrientation = getResources().getConfiguration().orientation;
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) catBgImageName = mConditionList.get(i).getAsset().getCatBgImageLandscape();
            else catBgImageName = mConditionList.get(i).getAsset().getCatBgImagePortrait();
            imageLoader.displayImage(catBgImageName, mImgSwitcher, new SimpleImageLoadingListener() {
            });
            i++;
            // Wraps back to 0: with three conditions the images show in the order 0, 1, 2, 0, and
            // so on.
            if (i >= mConditionList.size()) i = 0;

	    Log.e("DayDream Weather Whiskers", "Display picture");
				
	    if (mStarted) {
        // Reposting one second later keeps the loop going only while the dream is running.
        mHandler.postDelayed(mJuggle, 1000);
	            }
        }
    };

    private void start() {
        if (!mStarted) {
	    mStarted = true;
        }
	    // The first image appears one second after start, not immediately.
	    mHandler.postDelayed(mJuggle, 1000);
    }	

    private boolean isWifiOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("screensaver_preference", false);
    }
    
    private boolean isWifiOn() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Null on a device without Wi-Fi.
        return mWifi != null && mWifi.isConnected();
    }
}
