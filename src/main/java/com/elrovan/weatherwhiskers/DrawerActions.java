/*
 * Carries out the side drawer's menu actions and settings switches. A click position is mapped to
 * a logged UIControl event followed by a broadcast, an activity start, an app wall, a support
 * email or an in-app purchase flow. Settings for unit, push, status temperature and ads are kept
 * in the default SharedPreferences, and each setter also causes a side effect such as a refresh
 * broadcast, push enable or disable, or a restart of the status temperature service. Both
 * constructors log a SlideMenuView event, and appia and unifiedLog are set only when the context
 * is non-null, so every later method needs a non-null context.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.Toast;

import com.appia.sdk.Appia;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DrawerActions {
	
	int imageClicked = 0;
	private Context mContext;
	/**
	 * Supplies the billing helper and purchase-finished listener for the no-ads flow; only the
	 * two-argument constructor sets it.
	 */
	private PurchaseObserver mPurchaseObserver;
	
	/**
	 * App wall handle taken from the application object and used only by the more-apps action.
	 */
	private Appia appia;
	/**
	 * Logging wrapper shared by every action and switch in this class for its UIControl and
	 * PurchaseStep events.
	 */
	private UnifiedLog unifiedLog;
	
	/**
	 * These values double as drawer click positions for DrawerButtonClicked and as switch IDs for
	 * switcherChangedState; DEGREEZ, NOTIFICATIONZ and STATUS_TEMP are handled only as switch IDs.
	 */
	public static final int ADD_LOCATIONS = 0;
	public static final int MOAR_KITTEHS = 1;
	public static final int DEGREEZ = 2;
	public static final int REFRESH = 3;
	public static final int NOTIFICATIONZ = 4;
	public static final int STATUS_TEMP = 5;
	public static final int I_CAN_HAZ_MOAR_APPS = 6;
	public static final int HALP = 7;
	public static final int ABOUT = 8;				
	public static final int NO_MORE_ADS = 9;
		
	public DrawerActions(Context context) {
		mContext = context;
		if(mContext != null){
			// The application context must be a WeatherWhiskersApplication, otherwise this cast
			// fails.
			appia 		= ((WeatherWhiskersApplication) mContext.getApplicationContext()).getAppia();
			unifiedLog 	= new UnifiedLog( ((WeatherWhiskersApplication) mContext.getApplicationContext()).getUnifiedLog());
		    Map<String, String> mParam = new HashMap<String, String>();
		    // Records the main activity's class name under "anxs" with the menu-opened event.
		    mParam.put("anxs", WeatherWhiskersMainActivity.class.getName());
		    unifiedLog.logEvent(context, "SlideMenuView", mParam);
		}
	}
	
	public DrawerActions(Context context, PurchaseObserver purchaseObserver) {		
		mContext = context;
		mPurchaseObserver = purchaseObserver;
		if(mContext != null){
			appia 		= ((WeatherWhiskersApplication) mContext.getApplicationContext()).getAppia();
			unifiedLog 	= new UnifiedLog(((WeatherWhiskersApplication) mContext.getApplicationContext()).getUnifiedLog());
		    Map<String, String> mParam = new HashMap<String, String>();
		    mParam.put("anxs", WeatherWhiskersMainActivity.class.getName());
		    unifiedLog.logEvent(context, "SlideMenuView", mParam);
		}
	}
	
	/**
	 * Positions with no case here, such as DEGREEZ, NOTIFICATIONZ or STATUS_TEMP, fall through the
	 * switch and do nothing.
	 */
	public void DrawerButtonClicked(int position) {
		
		switch (position) {
			
			case ADD_LOCATIONS:

				Map<String, String> myParamAddLocation = new HashMap<String, String>();
				myParamAddLocation.put("label", "location_manager");
				myParamAddLocation.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamAddLocation);
				
				// The toggle broadcast is sent before the location manager starts, so the drawer
				// is asked to change state before the new screen opens.
				Intent mIntent = new Intent(Constants.INTENT_ACTION_TOGGLE);
				mContext.sendBroadcast(mIntent);
				
				Intent addLocation	= new Intent(mContext, WeatherWhiskersLocationManageActivity.class);
				mContext.startActivity(addLocation);
				
				break;
				
			case MOAR_KITTEHS:
				
				Map<String, String> myParamMoreCats = new HashMap<String, String>();
				myParamMoreCats.put("label", "more_cats");
				myParamMoreCats.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamMoreCats);
				
				//Enables auto scroll to weather cats
				WeatherWhiskersMainActivity.autoScroll = true;
				Intent callMoreCats = new Intent(Constants.INTENT_ACTION_MORE_CATS);
				mContext.sendBroadcast(callMoreCats);
				break;
				
			case REFRESH:
				
				Map<String, String> myParamRefresh = new HashMap<String, String>();
				myParamRefresh.put("label", "refresh");
				myParamRefresh.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamRefresh);
				
				Intent i = new Intent(Constants.INTENT_ACTION_REFRESH_DATA);
				mContext.sendBroadcast(i);
				// The toast appears as soon as the broadcast is sent, not when the refresh
				// finishes.
				Toast.makeText(mContext, "wethr iz refreshing", Toast.LENGTH_LONG).show();
				
				break;
				
			case I_CAN_HAZ_MOAR_APPS:
				// The wall is cached first and then displayed, both with the same context.
				appia.cacheAppWall(mContext);
				appia.displayWall(mContext);
				
				Map<String, String> myParamMoreApps = new HashMap<String, String>();
				myParamMoreApps.put("label", "more_apps");
				myParamMoreApps.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamMoreApps);
				break;
				
			case HALP:
				Map<String, String> myParamHalp = new HashMap<String, String>();
				myParamHalp.put("label", "contact_us");
				myParamHalp.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamHalp);
				
				EmailCustomerSupport("support@help.example", "Weather Whiskers Support");
				break;
			
			case ABOUT:
				Map<String, String> myParamAbout = new HashMap<String, String>();
				myParamAbout.put("label", "about");
				myParamAbout.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamAbout);
				
				Intent intent = new Intent(mContext, AboutActivity.class);
				mContext.startActivity(intent);
				break;
				
			case NO_MORE_ADS:
				//Call InApp Store
				Map<String, String> myPurchaseParam = new HashMap<String, String>();
				Map<String, String> myParamNoAds = new HashMap<String, String>();
				myParamNoAds.put("label", "no_more_ads");
				myParamNoAds.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParamNoAds);
				
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// A new funnel id is made on each click and stored under purchase_funnel_id, so
				// the id can be read back from preferences after this method returns.
				String funnelId = UUID.randomUUID().toString();
				mPrefs.edit().putString("purchase_funnel_id", funnelId).commit();
				
				myPurchaseParam.put("funnelId", funnelId);
				myPurchaseParam.put("funnelStep", "ClickToPurchase");
				myPurchaseParam.put("clearingHouse", "Google");
				myPurchaseParam.put("currency", "dollar");
				myPurchaseParam.put("amount", "0.99");
				myPurchaseParam.put("anxai", "com.elrovan.weatherwhiskers.adfree");
				myPurchaseParam.put("assetName", "Weather Whiskers Ad Free");
				unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
				
				String payload = "";
				// If the helper or listener is missing, no dialog opens and only a
				// PurchaseNotAvailable step is logged.
				if (mPurchaseObserver.mHelper != null && mPurchaseObserver.mPurchaseFinishedListener != null && mContext != null) {
		            try {
						// The context must be the main activity for this cast to succeed; the
						// OpenPurchaseDialog step is logged only after the launch call returns
						// without an IllegalStateException.
						mPurchaseObserver.mHelper.launchPurchaseFlow((WeatherWhiskersMainActivity)mContext, "com.elrovan.weatherwhiskers.adfree",
									20130829, mPurchaseObserver.mPurchaseFinishedListener, payload);
						myPurchaseParam.put("funnelStep", "OpenPurchaseDialog");
						unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
					} catch (IllegalStateException e) {
						// An IllegalStateException from the launch is shown to the user as a plain
						// OK dialog carrying the exception's message, and the funnel is logged as
						// PurchaseNotAvailable.
						AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			            bld.setMessage(e.getMessage());
			            bld.setNeutralButton("OK", null);
			            bld.create().show();
			            myPurchaseParam.put("funnelStep", "PurchaseNotAvailable");
						unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
					}
		        } else {
		        	myPurchaseParam.put("funnelStep", "PurchaseNotAvailable");
					unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
		        }
				break;
		}
	}
	
	/**
	 * Stores the unit, tells every page to refresh, and restarts the status temperature service if
	 * it is on, so its notification is rebuilt with the new unit.
	 */
	public void setUnit(int unit) {
		
		//Sets in the shared preferences the unit the user selected
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPrefs.edit().putInt("unit_preference", unit).commit();
		
		//Refreshes all pages
		Intent i = new Intent(Constants.INTENT_ACTION_REFRESH_DATA);
		mContext.sendBroadcast(i);
		
		//Checks to see if the Status Temp preference is active and refreshes it by stopping and starting it.
		if(this.getStatusTemp()) {
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The service is stopped and its notification cancelled before the start, so the old
			// notification does not stay visible while the new one is built.
			mContext.stopService(WeatherWhiskersApplication.statusTempIntent);
			notificationManager.cancel(WeatherWhiskersNotificationTempService.NOTIFICATION_ID);
			mContext.startService(WeatherWhiskersApplication.statusTempIntent);
		}
	}
	
	/**
	 * Returns true when the stored unit is Fahrenheit, including when no unit was ever stored, and
	 * false for any other value; a checked degrees switch means Fahrenheit in
	 * switcherChangedState.
	 */
	public boolean getUnit() {
		
		//Gets the unit preference from shared preferences.
		//Default value is Fahrenheit
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int latest_unit = mPrefs.getInt("unit_preference", ForecastUtility.UNITS_FARENHEIT);		
		return latest_unit == ForecastUtility.UNITS_FARENHEIT;
	}
	
	/**
	 * The choice is saved before push is enabled or disabled, so getPush reflects it even while
	 * that call is still running.
	 */
	public void setPush(boolean push) {
		
		//Sets in the shared preferences the push notification decision the user selected
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPrefs.edit().putBoolean("pushMessages", push).commit();
		
		//Parameters for logging
		Map<String, String> myParam = new HashMap<String, String>();
		
		if (push) {
			
			myParam.put("label", "setPush Enabled");
			myParam.put("type", "side-menu-item");
			unifiedLog.logEvent(mContext, "UIControl", myParam);
			
			PushManager.enablePush();
		} 
		else
		{
			myParam.put("label", "setPush Disabled");
			myParam.put("type", "side-menu-item");
			unifiedLog.logEvent(mContext, "UIControl", myParam);
			
			PushManager.disablePush();
		}
	}
	
	/**
	 * Saves the choice, then either starts the status temperature service or stops it and removes
	 * the notification it left behind.
	 */
	public void setStatusTemp(boolean statusTemp) {
		
		//Sets in the shared preferences the status temperature decision the user selected
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPrefs.edit().putBoolean("NotificationTemp", statusTemp).commit();
		
		Map<String, String> myParam = new HashMap<String, String>();
		
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (statusTemp) {
			
			myParam.put("label", "setStatusTemp Enabled");
			myParam.put("type", "side-menu-item");
			unifiedLog.logEvent(mContext, "UIControl", myParam);
			
			mContext.startService(WeatherWhiskersApplication.statusTempIntent);
		} else {
			
			myParam.put("label", "setStatusTemp Disabled");
			myParam.put("type", "side-menu-item");
			unifiedLog.logEvent(mContext, "UIControl", myParam);
			
			mContext.stopService(WeatherWhiskersApplication.statusTempIntent);
			// Cancels the notification left behind after the service stops.
			notificationManager.cancel(WeatherWhiskersNotificationTempService.NOTIFICATION_ID);
		}	
	}
	
	/**
	 * Sets the AdsCode flag to true; nothing in this class ever sets it back to false.
	 */
	public void turnOffAds() {

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPrefs.edit().putBoolean("AdsCode", true).commit();
		
		Toast.makeText(mContext, "No More Ads!!!",Toast.LENGTH_SHORT).show();

	}
	
	public boolean getPush() {
		//Gets the push notification preference from shared preferences.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Push defaults to on when the user has never chosen.
		return mPrefs.getBoolean("pushMessages", true);
	}
	
	public boolean getStatusTemp() {
		//Gets the status temperature preference from shared preferences.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The status temperature notification defaults to off when the user has never chosen.
		return mPrefs.getBoolean("NotificationTemp", false);
	}
	
	/**
	 * Does nothing when either argument is null; the message/rfc822 type asks the system for an
	 * app that can send email.
	 */
	private void EmailCustomerSupport(String emailAddress, String subject) {
		
		if(null!=emailAddress && null!=subject) {
		    
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailAddress});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.setType("message/rfc822");
			
			mContext.startActivity(emailIntent);
		}
	}
	
	/**
	 * The switch ID picks which setting changes; for DEGREEZ a checked switch means Fahrenheit and
	 * unchecked means Celsius. myParam is final because the dialog listeners below capture it.
	 */
	public void switcherChangedState(final int switcherID, boolean isChecked, final Switch toggleSwitch) {
		
		final Map<String, String> myParam = new HashMap<String, String>();
		
		if (switcherID == DEGREEZ) {
			if (isChecked) {
				setUnit(ForecastUtility.UNITS_FARENHEIT);
			} else {
				setUnit(ForecastUtility.UNITS_CELSIUS);
			}
		} else if (switcherID == NOTIFICATIONZ) {
			// Turning push on takes effect right away, while turning it off goes through the
			// confirmation dialog below.
			if (isChecked) {
				
				setPush(true);
				
				myParam.put("label", "push_messages_toggled_on");
				myParam.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParam);
				
			} else {
				
				// Turning push off waits for confirmation; if the user cancels or dismisses it, the
				// switch is set back on, which can call this method again with isChecked true.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("R U sure u want 2 remove teh notificationz? " +
						"Without them we can\u2019t tell u fun thingz like when we haz released moar kittehs!")
					.setPositiveButton("I\u2019m sure", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   
		            	   setPush(false);
		                   
		            	   myParam.put("label", "push_messages_toggled_off");
		            	   myParam.put("type", "side-menu-item");
		            	   unifiedLog.logEvent(mContext, "UIControl", myParam);
		            	   
		               }
		           })
		           .setNegativeButton("O no! Keep 'em!", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   
		            	   toggleSwitch.setChecked(true);
		                   
		            	   myParam.put("label", "push_messages_toggle_canceled");
		            	   myParam.put("type", "side-menu-item");
		            	   unifiedLog.logEvent(mContext, "UIControl", myParam);
		               }
		           })
		           .setOnCancelListener(new DialogInterface.OnCancelListener() {
		               public void onCancel(DialogInterface dialog) {
		            	   toggleSwitch.setChecked(true);
		               }
		           });
				// Create the AlertDialog
				builder.create();
				builder.show();
			}
		} else if (switcherID == STATUS_TEMP) {
			// Both directions apply at once with no confirmation, unlike the push switch.
			if (isChecked) {
				
				setStatusTemp(true);	
				
				myParam.put("label", "status_temp_toggled_on");
				myParam.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParam);
				
			} else {
				setStatusTemp(false);
				
				myParam.put("label", "status_temp_toggled_off");
				myParam.put("type", "side-menu-item");
				unifiedLog.logEvent(mContext, "UIControl", myParam);
			}

		}
	}
}
