/*
 * Shows the weather for one entry of the application's location list as a single page. Creation
 * reads the list position, inflates a layout chosen by orientation and screen width, and registers
 * three broadcast receivers. fetch() resolves the location and starts WeatherForecastsFetchTask;
 * its JSON reply goes to fillWeatherData(), which fills the forecasts, alerts and hours lists, and
 * then to displayWeatherForecasts(), which renders them and caches the raw reply by location name.
 * After the fragment is recreated, onResume() redraws from that cache instead of calling the
 * network. The static flags mCurrentLocationInd and showedMessaged are shared by every instance of
 * the fragment.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.subito.masaccio.MasaccioImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portrait layout alone supplies the drawer, handle, hourly list, alert badge and condition
 * text. In landscape those fields stay null, so every use of them is either null-checked or
 * confined to a portrait branch.
 */
public class WeatherWhiskersCityFragment extends ImageLoadBaseFragment{
	TestLog testLog;
    private final static String TAG = "WeatherWhiskersCityFragment";
	private TextView currentTemp, currentHigh, currentLow;
	private TextView tv_day1_date, tv_day2_date, tv_day3_date, tv_day4_date;
	private TextView tv_day1_high, tv_day2_high, tv_day3_high, tv_day4_high;
	private TextView tv_day1_low, tv_day2_low, tv_day3_low, tv_day4_low;
	private TextView tv_day1_weathersymbol, tv_day2_weathersymbol, tv_day3_weathersymbol, tv_day4_weathersymbol;
	private TextView currentWeatherSymbol;
	private TextView currentCondition;
	private ProgressBar mProgressBar;
	private TextView mWatermark;
	private MasaccioImageView catBkgImage;
	private ImageView bgImage, alertImage;
	/**
	 * Read from the default preferences on each display, with Fahrenheit as the default. The
	 * hourly adapter also reads it when it formats each row's temperature.
	 */
	public int mUnits;
	private RelativeLayout cityFragment;
	private LinearLayout llCurrentCondition;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private SlidingDrawer mSlidingDrawer;
	private View handle;
	private View content;
	private MenuItem mLocationItem, mShareItem;
	/**
	 * Holds the resource id from Utility.getResId; -1 means no id was found, and the error image
	 * is then set directly rather than decoded on a background task.
	 */
	private int catBkgImageId = -1;
	/**
	 * toRefresh marks the running fetch as a refresh, so its outcome is logged as a "Refresh"
	 * event; onPostExecute, onCancelled and the offline branch of fetch() clear it. shareClicked
	 * is set when Share is picked and cleared on the next resume.
	 */
	private boolean toRefresh=false, shareClicked = false;
	/**
	 * True only when the fragment is restored from saved state, because onSaveInstanceState always
	 * writes true. While it is set, the network fetch is skipped and the restored mAssetIndex is
	 * kept.
	 */
	private boolean orientationChanged = false;
	/**
	 * Position in the list from getAllLocationList(true); fetch() and onResume() both check it
	 * against that list's size before use.
	 */
	private int city_index;
	private Location mLocation;
	private Asset mAsset;
	/**
	 * Index of the chosen asset within the current Condition's asset list. It is saved across
	 * recreation so the same picture and commentary come back.
	 */
	private int mAssetIndex;
	private ArrayList<Asset> mAssetsList;
	HorizontalListView listview;
	private UnifiedLog unifiedLog;
	private FragmentActivity mContext;
	/**
	 * Filled from "location.display" in the reply. It is logged with a successful refresh and, for
	 * the current location, copied into the application's current location name.
	 */
	private String displayName="";
	DisplayImageOptions options;
	
	/**
	 * Index 0 holds the current conditions and indexes 1 to 4 the next four days;
	 * displayWeatherForecasts draws only when the list holds exactly five entries.
	 */
	private ArrayList<Forecast> forecasts;
	private ArrayList<Hours> hours;
	private ArrayList<Alert> alerts;
	private Condition con;

	// indicator to check location type
	public static boolean mCurrentLocationInd = true;
	/**
	 * Static, so once any page has shown (or tried to show) an error dialog, further dialogs stay
	 * silent until some page gets a good reply and sets this back to false.
	 */
	public static boolean showedMessaged = false; 
	/**
	 * Captured in onCreateView; updateHourlyList() tests it because the hourly list only exists in
	 * the portrait layout.
	 */
	private int mOrientation;
	
	/**
	 * The position travels in the arguments Bundle rather than a constructor, so it survives the
	 * framework recreating the fragment.
	 */
	static WeatherWhiskersCityFragment newInstance(int position) {
		WeatherWhiskersCityFragment f = new WeatherWhiskersCityFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("city_index", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		testLog = new TestLog(TAG);
		testLog.Log("Weather Refresh - inside onCreate");
		if (WeatherWhiskersApplication.DEBUG)
			Log.v(TAG, "onCreate");
		// Without arguments the page falls back to position 1, not 0.
		city_index = getArguments() != null ? getArguments().getInt("city_index") : 1;
		setHasOptionsMenu(true);
		
		// A saved Bundle means a recreation such as a rotation, so the asset index picked before
		// is restored along with the flag.
		if (savedInstanceState != null) {
			orientationChanged = savedInstanceState.getBoolean("orientationChanged");
			mAssetIndex = savedInstanceState.getInt("asset_index");
		} else {
			orientationChanged = false;
		}
		if (WeatherWhiskersApplication.DEBUG)	Log.v(TAG, "orientationChanged:"+String.valueOf(orientationChanged));

		// The shared color map is created lazily here; displayWeatherForecasts writes one entry
		// per location name into it.
		if(WeatherWhiskersMainActivity.actionBarColors == null)
			WeatherWhiskersMainActivity.actionBarColors = new HashMap<String, String>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written unconditionally, so any restore, not only a real rotation, takes the cached path
		// in onResume().
		outState.putBoolean("orientationChanged", true);
		outState.putInt("asset_index", mAssetIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a fresh creation goes to the network here; a restored one waits for onResume() to
		// redraw from the cache.
		if(!orientationChanged) fetch();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		testLog.Log("Weather Refresh - inside onCreateView");

		// Used for the cat background; an empty URI or a failed load shows error_bg, and loaded
		// images are cached in memory and on disk and faded in over 1000 ms.
		options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.error_bg)
        .showImageOnFail(R.drawable.error_bg)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(1000))
        .build();
		
		testLog.Log(getCurrentTimeStamp()+" GetData Step onCreateView");
		// All three receivers are removed in onDestroy(), which unregisters exactly these three.
		IntentFilter ifCurrent = new IntentFilter(Constants.INTENT_ACTION_CURRENT);
		getActivity().registerReceiver(mReceiverCurrentLoc, ifCurrent);
		IntentFilter ifNotCurrent = new IntentFilter(Constants.INTENT_ACTION_NOT_CURRENT);
		getActivity().registerReceiver(mReceiverNotCurrentLoc, ifNotCurrent);
		IntentFilter refreshData = new IntentFilter(Constants.INTENT_ACTION_REFRESH_DATA);
		getActivity().registerReceiver(mReceiverRefreshData, refreshData);
		if (WeatherWhiskersApplication.DEBUG)	Log.v(TAG, "onCreateView orientationChanged:"+String.valueOf(orientationChanged));
		mContext = getActivity();

		Point screenSize = DeviceUtility.getScreenPixelSize();
		// is it long screen?
		boolean longOrNot = getResources().getBoolean(R.bool.longScreen);
		// Only logged. The same 850 px width threshold picks the layout below.
		boolean showFourDay = screenSize.x >= 850;
		if (WeatherWhiskersApplication.DEBUG)
			Log.v(TAG, "screen width:" + screenSize.x + "px and height:"
					+ screenSize.y + "px Long?" + String.valueOf(longOrNot)
					+ " showFourDay?" + showFourDay);
		if (mContext != null) {
			unifiedLog = new UnifiedLog(((WeatherWhiskersApplication)mContext.getApplicationContext()).getUnifiedLog());		
    		// Log Application Launch - which city
    		Map<String, String> mParam = new HashMap<String, String>();
    		mParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
    		unifiedLog.logEvent(mContext, "ApplicationView", mParam);
		}
		View view = null;
		
		mOrientation = getResources().getConfiguration().orientation;
		// A landscape screen narrower than 850 px gets the one-day layout. For example, 800 px
		// wide in landscape gives the one-day layout, while 1280 px wide gives the full one.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && screenSize.x < 850) {
			view = inflater.inflate(
					R.layout.fragment_weather_whiskers_city_one_day, container,
					false);
		} else {
			view = inflater.inflate(R.layout.fragment_weather_whiskers_city,
					container, false);
		}
		// block touch event to disable the back screen
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		cityFragment = (RelativeLayout) view.findViewById(R.id.city_fragment);
		
		mWatermark = (TextView) view.findViewById(R.id.watermark);
		// The watermark is hidden until StoreToSDCardTask shows it for the screenshot; the null
		// check covers layouts that lack it.
		if (mWatermark != null) {
			mWatermark.setTypeface(Typefaces.tf_archivo_narrow_bold);
			mWatermark.setText("CatForecast.example");
		}
		content = view.findViewById(R.id.content);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		catBkgImage = (MasaccioImageView) view.findViewById(R.id.imageView1);
		bgImage = (ImageView) view.findViewById(R.id.imageViewBg);
		mPullRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		// Refresh can only be pulled down from the top of the scroll view.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// Load the "Weather Loading" animation from the drawable resource in XML file
		bgImage.setBackgroundResource(R.drawable.ads_loading_anim);

		// Start the loading animation once the view is ready.
		bgImage.post(new Runnable() {
			public void run() {
				bgImage.setVisibility(View.VISIBLE);				
				AnimationDrawable ad_load_anim = (AnimationDrawable) bgImage.getBackground();
				ad_load_anim.start();			
			}
		});
		testLog.Log(getCurrentTimeStamp()+" GetData Step onCreateView Finished Initalizations");

		// for portrait mode
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mSlidingDrawer = (SlidingDrawer) view.findViewById(R.id.drawer);
			ViewGroup.LayoutParams slider_lp = mSlidingDrawer.getLayoutParams();
			// The drawer takes a larger share of short screens. For example, a 800 px high screen
			// gives round(800 × 0.85) = 680 px, and a 1920 px high screen gives round(1920 × 0.7)
			// = 1344 px.
			if (screenSize.y < 850) {
				slider_lp.height = (int) Math.round(screenSize.y * 0.85);
			} else {
				slider_lp.height = (int) Math.round(screenSize.y * 0.7);
			}
			mSlidingDrawer.setLayoutParams(slider_lp);

			// Log Open Drawer
			mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					Map<String, String> myParam = new HashMap<String, String>();
					myParam.put("label", "open");
					myParam.put("type", "sliding_drawer");
					myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
					unifiedLog.logEvent(mContext, "UIControl", myParam);
					// Hides the alert badge while the drawer covers the page; the close listener
					// restores it only when there are alerts.
					alertImage.setVisibility(View.GONE);
				}
			});

			// Log Close Drawer
			mSlidingDrawer
					.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
						@Override
						public void onDrawerClosed() {
							Map<String, String> myParam = new HashMap<String, String>();
							myParam.put("label", "close");
							myParam.put("type", "sliding_drawer");
							myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
							unifiedLog.logEvent(mContext, "UIControl", myParam);
							if(alerts.size() > 0) alertImage.setVisibility(View.VISIBLE);

						}
					});

			handle = view.findViewById(R.id.handle);
			ViewGroup.LayoutParams handle_lp = handle.getLayoutParams();
			// For example, on a 1920 px high screen the handle gets round(1920 × 0.15) = 288 px
			// and the content below gets round(1920 × 0.35) = 672 px.
			handle_lp.height = (int) Math.round(screenSize.y * 0.15);
			handle.setLayoutParams(handle_lp);

			ViewGroup.LayoutParams content_lp = content.getLayoutParams();
			content_lp.height = (int) Math.round(screenSize.y * 0.35);
			content.setLayoutParams(content_lp);

			currentCondition = (TextView) view.findViewById(R.id.tv_current_condition);
			currentCondition.setTypeface(Typefaces.tf_archivo_narrow_regular);
			//for slider
			listview = (HorizontalListView) view.findViewById(R.id.listview);
			// Pausing the pager's scrolling while a finger is down lets horizontal swipes scroll
			// the hourly list instead of changing page. Returning false lets the list still handle
			// the event.
			listview.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent ev) {
			        final int action = ev.getAction();
			        switch (action) {
			        case MotionEvent.ACTION_DOWN:
			        	//disable viewpager scroll
			        	WeatherWhiskersMainActivity.mViewPager.disableScroll();
			        	break;
			        case MotionEvent.ACTION_UP:
			        	//enable viewpager scroll
			        	WeatherWhiskersMainActivity.mViewPager.enableScroll();
			        	break;
			    }

			    return false;
			    }
			});
			//for alert
			alertImage = (ImageView) view.findViewById(R.id.alert_image);	
		}

		currentTemp = (TextView) view.findViewById(R.id.tv_current_temp);
		currentHigh = (TextView) view.findViewById(R.id.tv_current_high);
		currentLow = (TextView) view.findViewById(R.id.tv_current_low);
		currentWeatherSymbol = (TextView) view.findViewById(R.id.tv_current_weathersymbol);
		currentTemp.setTypeface(Typefaces.tf_archivo_narrow_regular);
		currentHigh.setTypeface(Typefaces.tf_archivo_narrow_regular);
		currentLow.setTypeface(Typefaces.tf_archivo_narrow_regular);
		currentWeatherSymbol.setTypeface(Typefaces.tf_weather_symbols);

		tv_day1_date = (TextView) view.findViewById(R.id.tv_day1_date);
		tv_day2_date = (TextView) view.findViewById(R.id.tv_day2_date);
		tv_day3_date = (TextView) view.findViewById(R.id.tv_day3_date);
		tv_day4_date = (TextView) view.findViewById(R.id.tv_day4_date);
		tv_day1_date.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day2_date.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day3_date.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day4_date.setTypeface(Typefaces.tf_archivo_narrow_regular);

		tv_day1_high = (TextView) view.findViewById(R.id.tv_day1_high);
		tv_day2_high = (TextView) view.findViewById(R.id.tv_day2_high);
		tv_day3_high = (TextView) view.findViewById(R.id.tv_day3_high);
		tv_day4_high = (TextView) view.findViewById(R.id.tv_day4_high);
		tv_day1_high.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day2_high.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day3_high.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day4_high.setTypeface(Typefaces.tf_archivo_narrow_regular);

		tv_day1_low = (TextView) view.findViewById(R.id.tv_day1_low);
		tv_day2_low = (TextView) view.findViewById(R.id.tv_day2_low);
		tv_day3_low = (TextView) view.findViewById(R.id.tv_day3_low);
		tv_day4_low = (TextView) view.findViewById(R.id.tv_day4_low);
		tv_day1_low.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day2_low.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day3_low.setTypeface(Typefaces.tf_archivo_narrow_regular);
		tv_day4_low.setTypeface(Typefaces.tf_archivo_narrow_regular);

		tv_day1_weathersymbol = (TextView) view.findViewById(R.id.tv_day1_weathersymbol);
		tv_day2_weathersymbol = (TextView) view.findViewById(R.id.tv_day2_weathersymbol);
		tv_day3_weathersymbol = (TextView) view.findViewById(R.id.tv_day3_weathersymbol);
		tv_day4_weathersymbol = (TextView) view.findViewById(R.id.tv_day4_weathersymbol);
		tv_day1_weathersymbol.setTypeface(Typefaces.tf_weather_symbols);
		tv_day2_weathersymbol.setTypeface(Typefaces.tf_weather_symbols);
		tv_day3_weathersymbol.setTypeface(Typefaces.tf_weather_symbols);
		tv_day4_weathersymbol.setTypeface(Typefaces.tf_weather_symbols);
		llCurrentCondition = (LinearLayout) view.findViewById(R.id.ll_current_condition );

		String pixelDensity = DeviceUtility.getPixelDensity();
		if (WeatherWhiskersApplication.DEBUG)
			Log.v(TAG, "screen pixel density:" + pixelDensity);

		
		// Toggle the drawer when the cat image is clicked
		catBkgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer is hidden after an error and shown again after a good display, so a
				// tap only toggles it when it is visible. The tap is logged whenever a drawer
				// exists.
				if (mSlidingDrawer != null) {
					if (mSlidingDrawer.getVisibility() == View.VISIBLE) {
						mSlidingDrawer.animateToggle();
					}

					// Log UIControl
					Map<String, String> myParam = new HashMap<String, String>();
					myParam.put("label", "toggle_draw");
					myParam.put("type", "sliding_drawer");
					myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());					
					unifiedLog.logEvent(mContext, "UIControl", myParam);
				}
			}
		});

		// New empty lists are made on each view creation; fillWeatherData locks on these objects
		// while it rebuilds them.
		forecasts = new ArrayList<Forecast>();
		hours = new ArrayList<Hours>();
		alerts = new ArrayList<Alert>();
		// The cache file maps a location name to the last good JSON reply for it; the fetch task
		// writes to it and onResume() reads it.
		mPrefs = mContext.getSharedPreferences("location_forecasts", Context.MODE_PRIVATE);
		// initial location list
		((WeatherWhiskersApplication) mContext.getApplication()).getAllLocationList(true);

		if (mPullRefreshScrollView != null) {
			mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(
						PullToRefreshBase<ScrollView> refreshView) {

					// Log Pull Refresh
					Map<String, String> myParam = new HashMap<String, String>();
					myParam.put("label", "pull_refresh");
					myParam.put("type", "city_screen");
					unifiedLog.logEvent(mContext, "UIControl",myParam);
					
					// Do work to refresh the list here.
					new GetDataTask().execute();
				}
			});
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		if (WeatherWhiskersApplication.DEBUG)	Log.v(TAG, "onResume orientationChanged:"+String.valueOf(orientationChanged));
		// The restored path redraws from the cached reply: an out-of-range index, a missing entry
		// or unparsable JSON each fall back to fetch().
		if(orientationChanged) {
			// initial location list
			mPrefs = mContext.getSharedPreferences("location_forecasts", Context.MODE_PRIVATE);
			ArrayList<Location> mLocationList = ((WeatherWhiskersApplication) mContext.getApplication()).getAllLocationList(true);
			// set up according correct location
			if (city_index >= 0 && city_index < mLocationList.size()) {
				mLocation = mLocationList.get(city_index);
				
		        // The cache key is the location name, the same key the fetch task writes under.
		        if (mPrefs.contains(mLocation.getName()))  {
		        	String str = mPrefs.getString(mLocation.getName(), null);		            
		            try {
		               	JSONObject response = new JSONObject(str);
		               	// Step 2: Fill Weather Data
		               	fillWeatherData(response);
		               	// Step 3: Display Weather Forecasts
		               	displayWeatherForecasts();
		            } catch (JSONException e) {
		               	fetch();
		            }
		        } else {
		       		fetch();
		       	}	
			} else {
		       	fetch();
			}
			testLog.Log("OrientationChanged");
			// Cleared after the redraw, so a later resume, for example back from the location
			// manager, does nothing here.
			orientationChanged = false;
		} else if(shareClicked) {
			shareClicked = false;
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // These match the three registrations made in onCreateView.
	    getActivity().unregisterReceiver(mReceiverNotCurrentLoc);
	    getActivity().unregisterReceiver(mReceiverCurrentLoc);
	    getActivity().unregisterReceiver(mReceiverRefreshData);
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.weather_whiskers_city_menu, menu);
		mLocationItem = menu.findItem(R.id.menu_location);
		mShareItem = menu.findItem(R.id.menu_share);
		MenuItem mConfigItem = menu.findItem(R.id.menu_config);
		String environment = getResources().getString(R.string.env);
		// The config item is shown for dev and stage builds, a missing env string, or the
		// unreplaced "${env}" placeholder.
		if (environment == null || environment.equals("dev") || environment.equals("stage") || environment.equals("${env}")) {
			if (mConfigItem != null)
				mConfigItem.setVisible(true);
		}
	}

	/**
	 * The stream URI points at the same path that StoreToSDCardTask writes. It is attached whether
	 * or not the file exists yet, so the chooser has to open after the write.
	 */
	private Intent createShareIntent(String shareSubject, String shareBody) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard.getAbsolutePath() + "/WeatherWhiskers/ShareImage/cat.jpg");
		Uri uri = Uri.fromFile(file);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		return shareIntent;
	}
	
	private BroadcastReceiver mReceiverCurrentLoc = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The static flag changes only after this page's menu has been built, since
			// mLocationItem is null until then.
			if (intent.getAction().equals(Constants.INTENT_ACTION_CURRENT) && mLocationItem != null) {
				mCurrentLocationInd = true;
			}
		}
	};
	
	private BroadcastReceiver mReceiverNotCurrentLoc = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.INTENT_ACTION_NOT_CURRENT) && mLocationItem != null) {
				mCurrentLocationInd = false;
			}
		}
	};

	private BroadcastReceiver mReceiverRefreshData = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.INTENT_ACTION_REFRESH_DATA)) {
				testLog.Log("GetData calling fetch() from Refresh Data Receiver");
				// Marks this fetch as a refresh, so the task logs a "Refresh" event with its
				// outcome.
				toRefresh = true;
				fetch();
			}
		}
	};
	
	/**
	 * A public entry point for a refresh: it logs the menu launch and a UI control event, flags
	 * the refresh, then fetches.
	 */
	public void refreshWeather() {
		Map<String, String> myParam = new HashMap<String, String>();
		myParam.put("launchPageIndex", ""+city_index);
		myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
		unifiedLog.logEvent(mContext, "MenuLaunch", myParam);

		toRefresh = true;
		myParam.clear();
		myParam.put("label", "refresh");
		myParam.put("type", "menu-item");
		myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
		unifiedLog.logEvent(mContext, "UIControl",myParam);
		fetch();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The launch event is logged for every item, including those passed on to super.
		Map<String, String> myParam = new HashMap<String, String>();
		myParam.put("launchPageIndex", ""+city_index);
		myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
		unifiedLog.logEvent(mContext, "MenuLaunch", myParam);
		switch (item.getItemId()) {
		case R.id.menu_location:
			// Log Menu Item Add Location
			Map<String, String> myParamAddLocation = new HashMap<String, String>();
			myParamAddLocation.put("label", "location_manager");
			myParamAddLocation.put("type", "menu-item");
			unifiedLog.logEvent(mContext, "UIControl",myParamAddLocation);

			startActivity(new Intent(getActivity(),
					WeatherWhiskersLocationManageActivity.class));
			break;
		case R.id.menu_share:
			// The flag is cleared on the next onResume, which runs after the share chooser closes.
			shareClicked = true;
			// Clear all params
			myParam.clear();
			// Log Share
			unifiedLog.logEvent(mContext, "Share", myParam);

			// Log Menu Item Share
			myParam.put("label", "share");
			myParam.put("type", "menu-item");
			myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
			unifiedLog.logEvent(mContext, "UIControl",myParam);

			// Offline, the share stops after the error image and dialog, before any intent is
			// built.
			if (!NetworkUtility.isOnline(mContext)) {
				showOffline();
				return true;
			}

			// For example, commentary "purring" and location "Paris" give the subject "Iz purring
			// in Paris."; with both null the parts are skipped, leaving "Iz  in .".
			StringBuilder sbSubject = new StringBuilder();
			sbSubject.append("Iz ");
			if (mAsset != null)
				sbSubject.append(mAsset.getCommentary());
			sbSubject.append(" in ");
			if (mLocation != null)
				sbSubject.append(mLocation.getName());
			sbSubject.append(".");

			String shareSubject = sbSubject.toString();

			StringBuilder sbBody = new StringBuilder();

			sbBody.append("Oh hai,");
			sbBody.append("\n");
			sbBody.append("Did u know iz ");
			if (mAsset != null)
				sbBody.append(mAsset.getCommentary());
			sbBody.append(" in ");
			if (mLocation != null)
				sbBody.append(mLocation.getName());
			sbBody.append(".");
			sbBody.append("\n");
			sbBody.append("\n");
			sbBody.append("http://catforecast.example/");

			String shareBody = sbBody.toString();
			// When there is a portrait image, the chooser opens only after the screenshot task
			// finishes; otherwise it opens at once and the intent keeps its file URI.
			Intent shareChooser = Intent.createChooser(createShareIntent(shareSubject, shareBody), "Share via");
			// run in background thread than main UI thread; the chooser opens once the picture is written
			if (mAsset != null && mAsset.getCatBgImagePortrait() != null)
				new StoreToSDCardTask(shareChooser).execute(mAsset.getCatBgImagePortrait());
			else
				startActivity(shareChooser);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}		
		return true;
	}
	
	/**
	 * Resolves the page's location from the application list and starts one fetch task; offline,
	 * it shows the error state instead.
	 */
	private void fetch() {
		if (WeatherWhiskersApplication.DEBUG)	Log.v(TAG, "fetch");
		if (NetworkUtility.isOnline(mContext)) {
			ArrayList<Location> mLocationList = ((WeatherWhiskersApplication) mContext.getApplication()).getAllLocationList(true);
			if (city_index >= 0 && city_index < mLocationList.size()) {
				mLocation = mLocationList.get(city_index);
			} else {
				// An index outside the list tells listeners the location set changed, and no fetch
				// starts.
				Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCATION_SERVICE_STATUS_CHANGED);
				mContext.sendBroadcast(mIntent);
				return;
			}
			// A location with coordinates is queried as "lat,long" and marked as the current
			// location. Otherwise the name is sent URL-encoded with slashes turned into spaces, so
			// "New York" becomes "New%20York".
			if (mLocation.hasGeolocation()) {
				// Marking the location CURRENT makes onPostExecute copy the reply's display name
				// into the application's current location.
				mLocation.setLocationType(LocationType.CURRENT);
				new WeatherForecastsFetchTask().execute(getResources().getString(R.string.weather_blink_url) + mLocation.getLatitude() + "," + mLocation.getLongitude());
				Thread.yield();
			} else {
				new WeatherForecastsFetchTask().execute(getResources().getString(R.string.weather_blink_url) + Uri.encode(mLocation.getName().replace("/", " ")));
			}
		} else {
			// Clearing the flag here means an offline attempt logs no "Refresh" event.
			toRefresh = false;
			showOffline();
		}
	}
	
	/**
	 * Sets the error image directly on the main thread and then asks for the offline dialog, code
	 * 0.
	 */
	private void showOffline() {
		catBkgImage.setImageResource(R.drawable.error_bg);
		showMessageDialog(0);
	}
	
	/**
	 * Code 1 shows the generic failure text; any other code shows the offline text. Two gates
	 * apply: the static per-page flag and the application-wide "dialog showing" flag, so at most
	 * one dialog is up at a time.
	 */
	private void showMessageDialog(int code) {
		
		if (showedMessaged==false)
		   {
			boolean isDialogShowing = ((WeatherWhiskersApplication)mContext.getApplicationContext()).isDialogShowing();
			if (!isDialogShowing)
			 {	
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				if (code == 1)
				   {
					builder.setTitle("Oh No!");
					builder.setMessage("Something went wrong. Plz try again soon.");
				   }
				else
				   {
					builder.setTitle("Cannot Get Teh Weather");
					builder.setMessage("Oh nos! U haz no internetz!");
				   }
				
				builder.setCancelable(true);
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// The OK button cancels the dialog, so both OK and back end here and clear the
				// application-wide flag.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						((WeatherWhiskersApplication)mContext.getApplicationContext()).setDialogShowing(false);
					}
				});
				
				AlertDialog alert = builder.create();
				// show() can throw if the activity is gone; that is swallowed, and the shared flag is
				// set to showing only once the dialog shows.
				try {
					alert.show();
					((WeatherWhiskersApplication)mContext.getApplicationContext()).setDialogShowing(true);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			 }
	   }
		// Set even when no dialog was shown because one was already up, so later errors stay
		// silent until a good reply resets it.
		showedMessaged = true;
	}
	
	private SharedPreferences mPrefs;

	/**
	 * Draws the five forecast entries, picks the condition asset and colors, and loads the cat
	 * image. With any other count, or an asset index out of range, the views keep what they showed
	 * before.
	 */
	private void displayWeatherForecasts() {
		testLog.Log("inside displayWeatherForecasts()");
		if(forecasts.size() == 5) {
			Forecast currentForecast = forecasts.get(0);			
			Forecast day1Forecast = forecasts.get(1);
			Forecast day2Forecast = forecasts.get(2);
			Forecast day3Forecast = forecasts.get(3);
			Forecast day4Forecast = forecasts.get(4);
			
			testLog.Log("inside displayWeatherForecasts() w/ getConditions = "+forecasts.get(0).getConditions());

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Stores the current condition text in the default preferences under "share_subject".
			prefs.edit().putString("share_subject", currentForecast.getCurrentConditions()).commit();
			
			// Units default to Fahrenheit when the preference was never set.
			mUnits = prefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);		
			
			currentTemp.setText(Html.fromHtml(ForecastUtility.formatTemp(currentForecast.getTemperature(),mUnits) + "&#730;"));
			currentHigh.setText(ForecastUtility.formatTemp(currentForecast.getHigh(), mUnits));
			currentLow.setText(" / "+ForecastUtility.formatTemp(currentForecast.getLow(), mUnits));

			// check if anything came in blank
			if(currentForecast.getCurrentConditions().equals("")) currentForecast.setCurrentConditions("Unknown");
			
			con = Condition.getConditionByNameTempDate(currentForecast.getCurrentConditions(),
								currentForecast.getTemperature(), currentForecast.getDate(), currentForecast.getTimeZoneOffset());
			mAssetsList = con.getAssetsList();
			// The length counts the mark appended after the number, so a two-character temperature
			// gives 3 and no padding.
			if (currentTemp.length() > 3)
				 currentTemp.setPadding(0, 0, 0, 1);
			else currentTemp.setPadding(0, 0, 0, 0);
			
			// After a recreation the restored index is kept so the same asset shows; otherwise the
			// Condition chooses it.
			if(!orientationChanged) {
				mAssetIndex = con.getIndex();
			}
			if(mAssetIndex < mAssetsList.size() && mAssetIndex>=0) { 
				mAsset = con.getAssetByIndex(mAssetIndex);

				String commentary = mAsset.getCommentary();
				String symbolFont = mAsset.getSymbolFont();
				String colorCode = mAsset.getColorCode();
				String actionBarColor;
				
				// A color with more than two characters gets "CC" inserted after its first
				// character. For example, "#336699" becomes "#CC336699", an #AARRGGBB string whose
				// first byte is alpha. Shorter codes fall back to "#CC000000".
				if (colorCode.length() > 2) {
					actionBarColor =  colorCode.substring(0,1) + "CC" + colorCode.substring(1,colorCode.length());
				} else {
					actionBarColor = "#CC000000";
				}
				// Stored per location name; the broadcast tells the receiver of that action to
				// recolor the action bar from this map.
				WeatherWhiskersMainActivity.actionBarColors.put(mLocation.getName(),actionBarColor);

				try {
					Intent callColorActionBar = new Intent(Constants.INTENT_ACTION_COLOR_ACTIONBAR);
					getActivity().sendBroadcast(callColorActionBar);
				} catch (Exception e) {
					Log.d(TAG, "Error Calling intent for colors");
				}

				if (currentCondition != null) {
					currentCondition.setText(commentary);
				}
				currentWeatherSymbol.setText(Html.fromHtml(symbolFont));
				if (currentCondition != null && llCurrentCondition != null) {
					// The bottom padding follows the commentary length: under 8 characters gets 1
					// dp, 8 gets 5 dp, 9 gets 4 dp, 10 gets 6 dp, and longer gets 7 dp. For
					// example, "Sunny" (5 characters) gets 1 dp.
					if (currentCondition.length() < 8) {

						llCurrentCondition.setPadding(0, 0, 0, Utility
								.getPXFromDP(mContext, 1));

					} else if (currentCondition.length() == 8) {
						llCurrentCondition.setPadding(0, 0, 0, Utility
								.getPXFromDP(mContext, 5));

					} else if (currentCondition.length() == 9) {
						llCurrentCondition.setPadding(0, 0, 0, Utility
								.getPXFromDP(mContext, 4));
					} else if (currentCondition.length() == 10) {
						llCurrentCondition.setPadding(0, 0, 0, Utility
								.getPXFromDP(mContext, 6));
					} else {
						llCurrentCondition.setPadding(0, 0, 0, Utility
								.getPXFromDP(mContext, 7));
					}
				}
				try{
					if (handle != null) {
						handle.setBackgroundColor(Color.parseColor(colorCode));
						// The handle reuses the asset color with alpha 150 of 255; the content
						// area gets the same color fully opaque.
						handle.getBackground().setAlpha(150);
					}
					content.setBackgroundColor(Color.parseColor(colorCode));
				}  catch (StringIndexOutOfBoundsException e)
				 {e.printStackTrace();}

				String catBgImageUrl;
				int orientation = mContext.getResources().getConfiguration().orientation;
				Map<String, String> myParam = new HashMap<String, String>();
				// The orientation is read again here. Landscape only picks the landscape image,
				// because the alert badge exists only in portrait.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE){
					// Log Orientation
					myParam.put("label", "landscape");
					myParam.put("type", "orientation");
					unifiedLog.logEvent(mContext, "UIControl",myParam);

					catBgImageUrl = mAsset.getCatBgImageLandscape();
				}
				else {
					// Log Orientation
					myParam.put("label", "portrait");
					myParam.put("type", "orientation");
					unifiedLog.logEvent(mContext, "UIControl",myParam);
					catBgImageUrl = mAsset.getCatBgImagePortrait();
					// The badge appears only when alerts exist, and a tap on it shows only the
					// first alert's message.
					if(alerts.size() > 0) {
						alertImage.setVisibility(View.VISIBLE);
						alertImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Weather Alert");
								builder.setMessage(alerts.get(0).getMessage());
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								try {
								    alert.show();
								} catch (Exception e) {
								    e.printStackTrace();
								}		
							}
						});	
					}
					else alertImage.setVisibility(View.GONE);
				}
				
				if(WeatherWhiskersApplication.DEBUG) Log.v(TAG, "cat bg image url:" + catBgImageUrl);
				// display cat background image
				if (NetworkUtility.isOnline(mContext)){
					imageLoader.displayImage(catBgImageUrl, catBkgImage,options, new SimpleImageLoadingListener() {
					 	@Override	 		
						 public void onLoadingStarted(String imageUri, View view) {
						 		}							
                        					
					 	@Override	
					 	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							            							
						 }						
											
					 	@Override	
					 	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											            							
						 }					
					 });
				}
				
				// Each day label comes from the entry's own date and the location's offset, giving
				// a short weekday name.
				tv_day1_date.setText(convertForecastTimeToDay(day1Forecast.getDate(), day1Forecast.getTimeZoneOffset()));
				tv_day2_date.setText(convertForecastTimeToDay(day2Forecast.getDate(), day2Forecast.getTimeZoneOffset()));
				tv_day3_date.setText(convertForecastTimeToDay(day3Forecast.getDate(), day3Forecast.getTimeZoneOffset()));
				tv_day4_date.setText(convertForecastTimeToDay(day4Forecast.getDate(), day4Forecast.getTimeZoneOffset()));
				// display high/low temp for day1 - day4
				tv_day1_high.setText(ForecastUtility.formatTemp(day1Forecast.getHigh(),mUnits));
				tv_day2_high.setText(ForecastUtility.formatTemp(day2Forecast.getHigh(),mUnits));
				tv_day3_high.setText(ForecastUtility.formatTemp(day3Forecast.getHigh(),mUnits));
				tv_day4_high.setText(ForecastUtility.formatTemp(day4Forecast.getHigh(),mUnits));

				tv_day1_low.setText(" / "+ForecastUtility.formatTemp(day1Forecast.getLow(),mUnits));
				tv_day2_low.setText(" / "+ForecastUtility.formatTemp(day2Forecast.getLow(),mUnits));
				tv_day3_low.setText(" / "+ForecastUtility.formatTemp(day3Forecast.getLow(),mUnits));
				tv_day4_low.setText(" / "+ForecastUtility.formatTemp(day4Forecast.getLow(),mUnits));
				
				// The daily symbols are picked by condition name and the day's high; the current
				// entry above also uses its date and offset.
				Condition con1 = Condition.getConditionByNameTemp(day1Forecast.getConditions(), day1Forecast.getHigh());
				tv_day1_weathersymbol.setText(Html.fromHtml(con1.getAsset().getSymbolFont()).toString());
				Condition con2 = Condition.getConditionByNameTemp(day2Forecast.getConditions(), day2Forecast.getHigh());
				tv_day2_weathersymbol.setText(Html.fromHtml(con2.getAsset().getSymbolFont()).toString());
				Condition con3 = Condition.getConditionByNameTemp(day3Forecast.getConditions(), day3Forecast.getHigh());
				tv_day3_weathersymbol.setText(Html.fromHtml(con3.getAsset().getSymbolFont()).toString());
				Condition con4 = Condition.getConditionByNameTemp(day4Forecast.getConditions(), day4Forecast.getHigh());
				tv_day4_weathersymbol.setText(Html.fromHtml(con4.getAsset().getSymbolFont()).toString());

				// Shows the drawer again after displayWeatherWhenError hid it.
				if (mSlidingDrawer != null) {
					mSlidingDrawer.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Shows the error background and hides the drawer. When error_bg resolves to an id, it is
	 * decoded off the main thread by CatBgImageLoadTask.
	 */
	private void displayWeatherWhenError() {
		testLog.Log("displayWeatherWhenError has been called");
		catBkgImageId = Utility.getResId("error_bg");
		if (catBkgImageId == -1)
			catBkgImage.setImageResource(R.drawable.error_bg);
		else
			new CatBgImageLoadTask().execute(catBkgImageId);

		if (mSlidingDrawer != null) {
			mSlidingDrawer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The offset is in minutes. For example, 86400 s is 00:00 UTC on 2 January 1970; an offset of
	 * -300 sets the raw offset to -18,000,000 ms, so the local time is 19:00 on 1 January and the
	 * result is "Thu" in an English locale.
	 */
	private String convertForecastTimeToDay(long dateInSeconds, int tzOffset) {
		long dateInMillis = dateInSeconds * 1000;
		SimpleDateFormat sdfDate = new SimpleDateFormat("EE");
		TimeZone tz = TimeZone.getTimeZone("GMT+00:00");//defaults to GMT
		tz.setRawOffset(tzOffset * 60 * 1000);//set to tzOffset
		sdfDate.setTimeZone(tz);//take tzOffset into consideration 
		return sdfDate.format(new Date(dateInMillis));
	}
	
    /**
     * Only minutes and seconds are kept, so 14:05:09 formats as "05:09". These stamps are prefixed
     * to the test log lines.
     */
    public static String getCurrentTimeStamp(){
	    try {

	        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
	        return dateFormat.format(new Date());
	    }catch (Exception e) {
	        e.printStackTrace();

	        return null;
	    }
	}
	
	/**
	 * Gives a value from 0 to max − 1; Random.nextInt throws IllegalArgumentException when max is
	 * zero or less.
	 */
	public int getRandomNumber(int max) {
		Random random = new Random();
		return (random.nextInt( max ));
	}
	
	/**
	 * Returns 15.3333 for any input; the hourly adapter sets both of its text sizes through it.
	 */
	public float pixelsToSp(float px) {
		float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
		return 15.3333F;
	}

	/**
	 * Fetches one forecast URL off the main thread, then on the main thread either redraws the
	 * page, follows a location lookup with a second fetch, or shows the error state.
	 */
	public class WeatherForecastsFetchTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testLog.Log(getCurrentTimeStamp() + "Get Weather Logs -  GetData BackgroundTask WeatherForecastsFetchTask onPreExecute");
			testLog.Log("Weather Refresh - inside WeatherForecastsFetchTask onPreExecute");
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			testLog.Log(getCurrentTimeStamp() + "Get Weather Logs -  GetData BackgroundTask WeatherForecastsFetchTask DoInBackground before httpGetResponse");
			// The parameter is the full URL built by fetch(), and the reply is expected to carry a
			// "status_code" field.
			JSONObject responseData =  NetworkUtility.httpGetResponse(params[0]);
			testLog.Log(getCurrentTimeStamp() + "Get Weather Logs -  GetData *Task* WeatherForecastsFetchTask DoInBackground after httpGetResponse");
			return responseData;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (toRefresh) {
				toRefresh = false;
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("success", "false");
				myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
				unifiedLog.logEvent(mContext, "Refresh",myParam);
			}
		}
		@Override
		protected void onPostExecute(JSONObject response) {
			// A null reply shows nothing to the user; it only logs a failed refresh when one was
			// flagged.
			if(response != null) {
				 try {
			        // A reply without "status_code" changes nothing on screen, and toRefresh is
			        // still cleared at the end.
			        if (response.has("status_code") ) {
			        	int status = response.getInt("status_code");
			        	if(status == 200) {
				        	// An "error" flag of true takes the error path and returns before
				        	// toRefresh is cleared; false resets the dialog gate.
				        	if(response.has("error") ) {
				        		if(response.getBoolean("error")) {
				        			Map<String, String> errorMap = new HashMap<String, String>();
				        			errorMap.put("errorCode", "NetworkError("+status+")");
				        			errorMap.put("errorMessage", "no weather data returned from back end.");
				        			unifiedLog.logEvent(mContext, "Error", errorMap);
									displayWeatherWhenError();
									showMessageDialog(1);
									return;
								} 
				        		else showedMessaged = false;
				        	}
				        	
		            		// A "locations" array means the name needed a lookup: the first
		            		// entry's "query" is fetched with a new task. An empty array makes
		            		// getJSONObject(0) throw JSONException, which is caught below.
		            		// Returning here keeps toRefresh set, so the follow-up task still logs
		            		// the refresh.
		            		if(response.has("locations"))
		            		{
		            			JSONArray locationsArray = response.getJSONArray("locations");
		            			if(locationsArray != null) {
		            				String query = locationsArray.getJSONObject(0).getString("query");
		            				cancel(true);
		            				new WeatherForecastsFetchTask().execute(getResources().getString(R.string.weather_blink_url)+query);
		            				return;
		            			}
		            		}
		              
		        			// Step 2: Fill Weather Data
		        			fillWeatherData(response);
		        			// For the current location, the application's stored name follows the
		        			// reply's display name, and a change is broadcast so listeners can
		        			// update.
		        			if (mLocation.getLocationType() == LocationType.CURRENT) {
           		            	String name = WeatherWhiskersApplication.currentLocation.getName();
		            			if (name ==null || !name.equals(displayName)) {
		            				WeatherWhiskersApplication.currentLocation.setName(displayName);
		                			mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_LOCAL_UPDATE));
		            			}
		        			} 
		        			// Step 3: Display Weather Forecasts
		            		displayWeatherForecasts();
		        			//Log Pull To Refresh + Refresh
		        			if(toRefresh) {
		    					Map<String, String> myParam = new HashMap<String, String>();
		    					myParam.put("success", "true");
		    					myParam.put("locationName", displayName);
								myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
		    					unifiedLog.logEvent(mContext, "Refresh",myParam);
		    				}
		            		//Update SharedPreferences
		            		mPrefs.edit().putString(mLocation.getName(), response.toString()).commit();
		            		showedMessaged = false;
			        	} else {
		        			Map<String, String> errorMap = new HashMap<String, String>();
		        			errorMap.put("errorCode", "NetworkError("+status+")");
		        			errorMap.put("errorMessage", "no weather data returned from back end.");
		        			unifiedLog.logEvent(mContext, "Error", errorMap);
							displayWeatherWhenError();
							showMessageDialog(1);							
			        	}
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (toRefresh) {
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("success", "false");
				myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
				unifiedLog.logEvent(mContext, "Refresh",myParam);
			} 
			// Cleared on every path that reaches here, so a later plain fetch is not logged as a
			// refresh.
			toRefresh = false;
		}		
	}
	
	/**
	 * Decodes a resource id off the main thread. onPostExecute hides the progress bar, then shows
	 * bgImage and restarts its loading animation, leaving the decoded bitmap unused.
	 */
	public class BgImageLoadTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			return Utility.readBitMap(mContext, params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
			bgImage.setVisibility(View.VISIBLE);				
			AnimationDrawable ad_load_anim = (AnimationDrawable) bgImage.getBackground();
			ad_load_anim.start();
		}

		@Override
		protected void onCancelled(Bitmap result) {
			super.onCancelled(result);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Decodes the resource id passed by displayWeatherWhenError off the main thread, then sets the
	 * bitmap on the cat view.
	 */
	public class CatBgImageLoadTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask CatBgImageLoadTask onPreExecute");

			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
			
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask CatBgImageLoadTask doInBackground");

			return Utility.readBitMap(mContext, params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask CatBgImageLoadTask onPostExecute");
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
			catBkgImage.setImageBitmap(result);
		}

		@Override
		protected void onCancelled(Bitmap result) {
			super.onCancelled(result);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Takes a screenshot of the page and writes it to the share file, then opens the chooser it
	 * was given.
	 */
	public class StoreToSDCardTask extends AsyncTask<String, Void, Boolean> {
		private final Intent shareChooser;

		public StoreToSDCardTask(Intent shareChooser) {
			this.shareChooser = shareChooser;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask StoreToSDCardTask onPreExecute");

			// show watermark on screen
			if (mWatermark != null)	mWatermark.setVisibility(View.VISIBLE);		
			if (mShareItem != null) mShareItem.setVisible(false);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask StoreToSDCardTask doInBackground");

			try {
				// The root view's drawing cache is read on the worker thread here.
				View rootView = cityFragment.getRootView();
				rootView.setDrawingCacheEnabled(true);
				Bitmap bm = rootView.getDrawingCache();
				// halve the bitmap dimensions to decrease its size
				bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, true);			
				File sdCard = Environment.getExternalStorageDirectory();
				File file = new File(sdCard.getAbsolutePath() + "/WeatherWhiskers/ShareImage/cat.jpg");
				// Creates the missing folders under external storage before opening the file.
				file.getParentFile().mkdirs();
				OutputStream outStream = new FileOutputStream(file);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.flush();
				} finally {
					// The stream is closed even when compress or flush throws; the outer catches
					// then turn the failure into false.
					outStream.close();
				}
				bm.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (RuntimeException e) {
				e.printStackTrace();
				return false;
			}				
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mWatermark != null) mWatermark.setVisibility(View.GONE);
			if (mShareItem != null) mShareItem.setVisible(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mWatermark != null)	mWatermark.setVisibility(View.GONE);
			if (mShareItem != null)	mShareItem.setVisible(true);
			// The chooser opens whatever the result, so a failed write still offers a share, with
			// a URI that may point to no file.
			startActivity(shareChooser);
		}		
	}
	
	/**
	 * Serves pull-to-refresh: the worker sleeps 1800 ms, logs, and sets toRefresh; the main thread
	 * then calls fetch() and ends the spinner.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testLog.Log("Get Weather Logs - GetDataTask onPreExecute");	
			testLog.Log("Weather Refresh - inside GetDataTask");
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			testLog.Log(getCurrentTimeStamp() + " GetData BackgroundTask GetDataTask doInBackground");
			testLog.Log("Get Weather Logs - GetDataTask doInBackground");
			
			// Wait briefly, then log and refresh the weather data.
			try {
				Thread.sleep(1800);
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("launchPageIndex", ""+city_index);
				myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
				unifiedLog.logEvent(mContext, "MenuLaunch", myParam);

				// Set on the worker thread before onPostExecute calls fetch(), so the coming task
				// sees the refresh flag.
				toRefresh = true;
				// Log UI Control Pull To Refresh
				myParam.clear();
				myParam.put("label", "refresh");
				myParam.put("type", "pull_to_refresh");
				myParam.put("anxs", WeatherWhiskersLocationManagementFragment.class.getName());
				unifiedLog.logEvent(mContext, "UIControl",myParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// On the main thread: fetch touches views and may show a dialog.
			fetch();
			// The spinner ends as soon as the fetch starts, not when its reply arrives.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Setting the adapter again makes the list redraw from the rebuilt hours list; landscape is
	 * skipped because the list view is null there.
	 */
	private void updateHourlyList()
	{
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) 
		   {
			 listview.setAdapter(mAdapter);
			 
		   }	
	}
	
	/**
	 * Reads the fragment's hours list directly, so its row count is whatever the last parse left.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and each row is fully reset below, so no stale text
			// remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.hourlylist, null);
			}

			TextView hourNum = (TextView) convertView.findViewById(R.id.hourNum);
			TextView hourWidget = (TextView) convertView.findViewById(R.id.hourWidget);
			TextView hourTemp = (TextView) convertView.findViewById(R.id.hourTemp);

			hourNum.setTypeface(Typefaces.tf_archivo_narrow_regular);
			hourTemp.setTypeface(Typefaces.tf_archivo_narrow_regular);
			hourWidget.setTypeface(Typefaces.tf_weather_symbols);
			
			hourNum.setTextSize(pixelsToSp(46));
			hourTemp.setTextSize(pixelsToSp(46));
				
			// Each row shows the hour label, the temperature formatted in the current units with
			// the same mark as the current temperature, and the condition widget text.
			hourNum.setText(hours.get(position).getHour());
			String temp = ForecastUtility.formatTemp(hours.get(position).getTemp(), mUnits);				
			hourTemp.setText(Html.fromHtml(temp + "&#730;"));
			String condition = hours.get(position).getConditionWidget();
			hourWidget.setText(condition);
					
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return hours.size();
		}
	};
	
	/**
	 * Each list is cleared under its own lock and then rebuilt from the response; a missing
	 * "alerts" or "hourly" array leaves that list as it was. The first other missing key throws
	 * JSONException, which is caught, so later lists keep their old contents and the list being
	 * built stays partly filled.
	 */
	public void fillWeatherData(JSONObject response) {
	
		try {
			JSONObject jsonLocation = response.getJSONObject("location");
			displayName = jsonLocation.getString("display");			
			// One offset for the whole location is copied into every forecast entry and used later
			// to turn dates into weekdays.
			int tzOffset = jsonLocation.getInt("tzOffset");
			JSONArray forecastArray = response.getJSONArray("forecast");
			if (forecastArray != null) 
		 	   {
				synchronized (forecasts)
				{
					forecasts.clear();
		   	   	// Entries are kept in reply order, and the display assumes index 0 is the current
		   	   	// conditions.
		   	   	for (int i=0; i<forecastArray.length(); i++)
				        {
					JSONObject currentForecast = forecastArray.getJSONObject(i);
					long date = currentForecast.getLong("date");
					int high = currentForecast.getInt("high");
					int low = currentForecast.getInt("low");
					int temperature = currentForecast.getInt("temperature");
					String conditions = currentForecast.getString("conditions");
					String currentConditions = currentForecast.getString("currentConditions");
					Forecast forecast = new Forecast();
					forecast.setDate(date);
					forecast.setTimeZoneOffset(tzOffset);
					forecast.setHigh(high);
					forecast.setLow(low);
					forecast.setTemperature(temperature);
					forecast.setConditions(conditions);
					forecast.setCurrentConditions(currentConditions);
					forecasts.add(forecast);
				        }
					   }
			        }
			// optJSONArray gives null for a missing key, so the alert list is left as it was; this
			// is unlike getJSONArray above, which throws.
			JSONArray alertArray = response.optJSONArray("alerts");
			if (alertArray != null) 
		 	   {
				synchronized (alerts)
				{
					testLog.Log("hours has been cleared");
					alerts.clear();
		   	   	for (int i=0; i<alertArray.length(); i++)
				        {
					JSONObject alertForecast = alertArray.getJSONObject(i);
					String phenomena = alertForecast.getString("phenomena");
					String significance = alertForecast.getString("significance");
					String message = alertForecast.getString("message");
					String from = alertForecast.getString("from");
					String to = alertForecast.getString("to");
					Alert alertData = new Alert();
					alertData.setPhenomena(phenomena);
					alertData.setSignificance(significance);
					alertData.setMessage(message);
					alertData.setFrom(from);
					alertData.setTo(to);
					alerts.add(alertData);
				        }
					   }
			        }
			JSONArray hourArray = response.optJSONArray("hourly");			
			if (hourArray != null) {
				synchronized(hours)
				{
				testLog.Log("hours has been cleared");
				hours.clear();
		   	   	for (int i=0; i<hourArray.length(); i++)
				  {
					JSONObject hourlyForecast = hourArray.getJSONObject(i);
					long date = hourlyForecast.getLong("date");
		   	   		String hour = hourlyForecast.getString("hour");
		   	   		int temp = hourlyForecast.getInt("temperature");
		   	   		String condition = hourlyForecast.getString("condition");
		   	   		String windDirection = hourlyForecast.getString("windDirection");
		   	   		String windSpeed = hourlyForecast.getString("windSpeed");
		   	   		String humidity = hourlyForecast.getString("humidity");
		   	   		String qpf = hourlyForecast.getString("qpf");
		   	   		String snow = hourlyForecast.getString("snow");
		   	   		String pop = hourlyForecast.getString("pop");
		   	   		
		   	   		Hours hourData = new Hours();
		   	   		hourData.setDate(date);
		   	   		hourData.setHour(hour);
		   	   		hourData.setTemp(temp);
		   	   		hourData.setCondition(condition);
		   	   		hourData.setWindDirection(windDirection);
		   	   		hourData.setWindSpeed(windSpeed);
		   	   		hourData.setHumidity(humidity);
		   	   		hourData.setQpf(qpf);
		   	   		hourData.setSnow(snow);
		   	   		hourData.setPop(pop);
		   	   		// The widget text is built from the condition, the precipitation field and the
		   	   		// hour label, and the adapter shows it as is.
		   	   		hourData.setConditionWidget(condition, pop, hourData.getHour());
		   	   		hours.add(hourData);
				  }
			        }
		   	   	// Called only when an hourly array was present, so the list redraws only after a
		   	   	// rebuild.
		   	   	updateHourlyList();
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
