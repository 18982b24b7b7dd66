/*
 * Counts app launches in private preferences and, every launchCount-th call, shows a full-screen
 * dialog advertising the next ad unit in rotation. popup increments and stores the counter, calls
 * popupAdsDialog once the threshold is reached, and resets the counter whether or not a unit was
 * available. popupAdsDialog fills the dialog from the unit and logs a PROMPT step under a fresh
 * funnel id. It then wires three buttons whose handlers close the dialog and log ACCEPT or DENY
 * with that same id. The accept handler branches on the unit type to open the app wall, send a
 * broadcast, show a pack preview, start the ad-free purchase, or open a store listing.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appia.sdk.Appia;
import com.elrovan.weatherwhiskers.iabutil.IabHelper;
import com.telvaren.android.unifiedlogging.MMUnifiedLogging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdsPopup {
	private static final String TAG = "AdsPopup";
	/**
	 * Image settings shared by every dialog and rebuilt on each popup call. The spinner drawable
	 * shows while loading and for an empty URI, and the error background shows on failure.
	 */
	static DisplayImageOptions options;
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Replaced with a new observer each time a dialog is built.
	 */
	static PurchaseObserver mPurchaseObserver;

	public static void popup(final Context mContext, final IabHelper mHelper, final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener, final MMUnifiedLogging unifiedLog) {
		SharedPreferences prefs = mContext.getSharedPreferences("ads_popup",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Example with launchCount 5: a stored 4 becomes 5, which meets the threshold, so the
		// dialog is shown and 0 is stored instead. A stored 2 just becomes 3.
		int launch_count = prefs.getInt("launch_count", 0);
		launch_count++;
		editor.putInt("launch_count", launch_count);
		
		// Built before popupAdsDialog runs, so the first dialog of a process has its options too.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ad_spinner_standing)
		.showImageForEmptyUri(R.drawable.ad_spinner_standing)
		.showImageOnFail(R.drawable.error_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();

		if (WeatherWhiskersApplication.DEBUG)
			Log.v(TAG, "launch_count:" + launch_count);

		// The >= test means a counter already above a lowered threshold still triggers, e.g. a
		// stored 6 when launchCount drops from 7 to 5.
		if (launch_count >= AdsUnit.launchCount) {
			// start to popup an ad!
			popupAdsDialog(mContext, editor, mHelper, mPurchaseFinishedListener, unifiedLog);
			// reset to 0
			editor.putInt("launch_count", 0);
		}
		// One commit writes both puts. The later put of 0 replaces the incremented value, so the
		// reset happens even when no unit is available.
		editor.commit();
	}

	public static void popupAdsDialog(final Context mContext, SharedPreferences.Editor editor, final IabHelper mHelper, final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener, final MMUnifiedLogging unifiedLog) {

		// getAdsUnit rotates its list on each call, so successive dialogs cycle through the saved
		// units. A null result means none are saved, and nothing is shown.
		final AdsUnit mAdsUnit = AdsUnit.getAdsUnit();
		
		if (mAdsUnit != null) {
			mPurchaseObserver = new PurchaseObserver(mContext);
			// The translucent, title-less theme lets the layout cover the whole screen, with the
			// dimmed activity set up below showing through.
			final Dialog dialog = new Dialog(mContext,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.ads_popup_dialog_with_progress);
			dialog.setCancelable(true);

	        // Back or outside taps cancel the dialog without logging a DENY step, because this
	        // listener is empty.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				}
			});
	        
			final TextView dialog_title = (TextView) dialog
					.findViewById(R.id.tv_title);
			final Button btn_close_ads = (Button) dialog
					.findViewById(R.id.btn_close_ads);
			final Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			final Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
			final ImageView ad_banner = (ImageView) dialog
					.findViewById(R.id.ad_banner);
			final ImageView adLoadingView = (ImageView) dialog
					.findViewById(R.id.iv_ad_loading);


			String title = mAdsUnit.getTitle();
			dialog_title.setTypeface(Typefaces.tf_archivo_narrow_bold);
			dialog_title.setText(title);
			
            String img = mAdsUnit.getImg();
            // The failure and completion callbacks do nothing, because the options already swap in
            // the placeholder or error drawable.
            imageLoader.displayImage(img, ad_banner, options, new SimpleImageLoadingListener() {
                
                @Override
                public void onLoadingStarted(String imageUri, android.view.View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                    switch (failReason.getType()) {
                    case IO_ERROR:
                        break;
                    case DECODING_ERROR:
                        break;
                    case NETWORK_DENIED:
                        break;
                    case OUT_OF_MEMORY:
                        break;
                    case UNKNOWN:
                        break;
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                }
            });
            
			final String ads_type = mAdsUnit.getType();
			
			btn_yes.setTypeface(Typefaces.tf_archivo_narrow_bold);
			btn_yes.setText("Yes, plz");
			btn_no.setTypeface(Typefaces.tf_archivo_narrow_bold);
			btn_no.setText("L8r");
			
			// This map lives as long as the dialog. PROMPT is logged now, and the button handlers
			// overwrite funnelStep on the same map, so every step shares the funnel id generated
			// next.
			final Map<String, String> mAdUnitParams = new HashMap<String, String>();
            final String funnelId = UUID.randomUUID().toString();
			
            mAdUnitParams.put("funnelId", funnelId);
            mAdUnitParams.put("funnelStep", "PROMPT");
            
			// With a null type, no button gets a listener and the dialog is never shown, yet the
			// caller still resets the launch counter.
			if (ads_type != null) {
				
				// A type not listed here still logs PROMPT, just without an adIdentifier, and
				// still shows the dialog. Its accept handler then only logs.
				if (ads_type.equals("app wall")) {
					mAdUnitParams.put("adIdentifier", "AppWall_Appia");
				} else if (ads_type.equals("no ad")) {
					mAdUnitParams.put("adIdentifier", "InAppProduct_NoAd");
				} else if (ads_type.equals("app download")) {
					String appName = mAdsUnit.getAppid();
					mAdUnitParams.put("adIdentifier", "AppReferral_" + appName);
				} else if (ads_type.equals("purchase page")) {
					mAdUnitParams.put("adIdentifier", "purchase_page");
				}  else if (ads_type.equals("buy cats")) {
					mAdUnitParams.put("adIdentifier", "buy_cats");
				}
				
				unifiedLog.logEvent(mContext, "AdUnitStep", mAdUnitParams);
				
				btn_yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each handler cancels first, so the dialog is gone before another screen
						// or dialog appears.
						dialog.cancel();
						
						// Each click gets a new map. A branch adds its keys, and the same map is
						// then sent as the UIControl event below, so that event carries the
						// branch's keys too.
						Map<String, String> myParam = new HashMap<String, String>();
						
						if (ads_type.equals("app wall")) {
							myParam.put("label", "app_wall");
							myParam.put("type", "popup-ad");
							
							unifiedLog.logEvent(mContext, "AdUnitStep", myParam);

							// The wall is cached on the same context just before it is displayed.
							Appia appia = ((WeatherWhiskersApplication) mContext.getApplicationContext()).getAppia();  
							appia.cacheAppWall(mContext);
							appia.displayWall(mContext);

						} else if (ads_type.equals("purchase page")) {
							// Only a broadcast is sent here; whichever receiver is registered for
							// this action acts on it.
							Intent callMoreCats = new Intent(Constants.INTENT_ACTION_MORE_CATS_AD);
							mContext.sendBroadcast(callMoreCats);
							
							myParam.put("label", "more_cats");
							myParam.put("type", "popup-ad");
							
							unifiedLog.logEvent(mContext, "AdUnitStep", myParam);

						} else if (ads_type.equals("buy cats")) {
							
							String pack_sku = mAdsUnit.getSku();
							// The pack found by the unit's sku fills the preview extras, and -1 is
							// passed as the pack index.
							Packs pack = Packs.getPackBySku(pack_sku);
							
							myParam.put("label", "buy_cats -" + pack.getPackTitle());
							myParam.put("type", "popup-ad");
							
							unifiedLog.logEvent(mContext, "AdUnitStep", myParam);

							Intent myIntent = new Intent(mContext, CatPackPreviewActivity.class);
							myIntent.putExtra("passedPackSku", pack.getPackSku());
							myIntent.putExtra("passedPackName", pack.getPackTitle());
							myIntent.putExtra("passedPackNameLol", pack.getPackTitleLol());
							myIntent.putExtra("passedPackPrice", pack.getPackPrice());
							myIntent.putExtra("passedPackPurchased", pack.getPackPurchased());
							myIntent.putExtra("passedCurrentPack", "Orignial");
							myIntent.putExtra("passedPackIndex", -1);
							// The asset list travels through a static field on CatPackFragment
							// rather than the intent, so it must be set before startActivity.
							CatPackFragment.mPurchaseAssets = pack.getAssetsList();
							mContext.startActivity(myIntent);
							
                        } else if (ads_type.equals("no ad")){
                        	            
                            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // Saving the funnel id under purchase_funnel_id keeps it available
                            // after this dialog and its closures are gone.
                            mPrefs.edit().putString("purchase_funnel_id", funnelId).commit();
                            
                            myParam.put("funnelId", funnelId);
                            myParam.put("funnelStep", "ClickToPurchase");
                            myParam.put("clearingHouse", "Google");
                            myParam.put("currency", "dollar");
                            myParam.put("amount", "0.99");
                            myParam.put("anxai", "com.elrovan.weatherwhiskers.adfree");
                            myParam.put("assetName", "Weather Whiskers Ad Free");
                            
                            unifiedLog.logEvent(mContext, "PurchaseStep", myParam);
                            String payload = "";

                            final int RC_REQUEST = 20130829;
                        	
                            // Without a helper or listener the purchase cannot start, so the
                            // funnel records PurchaseNotAvailable instead of OpenPurchaseDialog.
                            if (mHelper == null || mPurchaseFinishedListener == null || mContext == null){
                            	myParam.put("funnelStep", "PurchaseNotAvailable");
                            	unifiedLog.logEvent(mContext, "PurchaseStep", myParam);
                            } else {
                                try {
                                    // The cast requires the context to be a
                                    // WeatherWhiskersMainActivity. An empty payload and a fixed
                                    // request code go with the ad-free SKU.
                                    mHelper.launchPurchaseFlow((WeatherWhiskersMainActivity)mContext, "com.elrovan.weatherwhiskers.adfree", RC_REQUEST, 
                                            mPurchaseFinishedListener, payload);
                                    myParam.put("funnelStep", "OpenPurchaseDialog");
                                    unifiedLog.logEvent(mContext, "PurchaseStep", myParam);
                                    
                                } catch (IllegalStateException e) {
                                    // An IllegalStateException from the helper appears to the user
                                    // as its message with an OK button, and the funnel records
                                    // PurchaseNotAvailable.
                                    AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
                                	bld.setMessage(e.getMessage());
                                    bld.setNeutralButton("OK", null);
                                    bld.create().show(); 
                                    
                                    myParam.put("funnelStep", "PurchaseNotAvailable");
                                    unifiedLog.logEvent(mContext, "PurchaseStep", myParam);
                                }
                            }
                            
						} else if (ads_type.equals("app download")) {
							
							// The link is appended after details?, so it must already be the query
							// part, e.g. id=com.example.app.
							String link = mAdsUnit.getLink();
							
							myParam.put("label", "app_download");
							myParam.put("type", "popup-ad");
							
							unifiedLog.logEvent(mContext, "AdUnitStep", myParam);
							
							try {
								// try to market protocol
								mContext.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse("market://details?"
														+ link)));
							} catch (ActivityNotFoundException anfe) {
								// market app not installed, use browser
								mContext.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?"
												+ link)));
							}
							
						} 
						
						myParam.put("label", "ads_popup_yes_plz");
						myParam.put("type", "button");
						
						unifiedLog.logEvent(mContext, "UIControl", myParam);
						
						// Overwriting funnelStep on the shared map means the ACCEPT event carries
						// the same funnelId and adIdentifier as PROMPT.
						mAdUnitParams.put("funnelStep", "ACCEPT");
						unifiedLog.logEvent(mContext, "AdUnitStep", mAdUnitParams);
						
						
					}
				});
				
				btn_close_ads.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						dialog.cancel();
						
						Map<String, String> myParam = new HashMap<String, String>();
						myParam.put("label", "ads_popup_close");
						myParam.put("type", "button");
						
						unifiedLog.logEvent(mContext, "UIControl", myParam);
						
						// Close and No log the same DENY step and differ only in their UIControl
						// label.
						mAdUnitParams.put("funnelStep", "DENY");
						unifiedLog.logEvent(mContext, "AdUnitStep", mAdUnitParams);
					}
				});
				
				btn_no.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
						
						Map<String, String> myParam = new HashMap<String, String>();
						myParam.put("label", "ads_popup_no_thx");
						myParam.put("type", "button");
						
						unifiedLog.logEvent(mContext, "UIControl", myParam);
						
						mAdUnitParams.put("funnelStep", "DENY");
						unifiedLog.logEvent(mContext, "AdUnitStep", mAdUnitParams);
					}
				});

				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Dims the activity behind to half brightness; the flag added next turns the
				// dimming on.
				lp.dimAmount = 0.5f;

				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.show();
			}		
		}
	}
	
}
