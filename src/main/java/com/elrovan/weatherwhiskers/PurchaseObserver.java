package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrovan.weatherwhiskers.iabutil.IabHelper;
import com.elrovan.weatherwhiskers.iabutil.IabResult;
import com.elrovan.weatherwhiskers.iabutil.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the billing helper and the listener that acts on a finished purchase: the ad-free SKU
 * turns ads off, a pack SKU marks its pack bought and switches on CatPackFragment.packPurchasing.
 * Each step is logged as a PurchaseStep under the saved purchase_funnel_id.
 */
public class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";
	private Context mContext;
	private UnifiedLog unifiedLog;
	public IabHelper mHelper;

	public PurchaseObserver(Context context) {
		mContext = context;
		unifiedLog = new UnifiedLog(((WeatherWhiskersApplication) context.getApplicationContext()).getUnifiedLog());
		// No public key is made for the billing helper.
		mHelper = new IabHelper(context, null);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Without billing set up, launchPurchaseFlow throws and the callers log PurchaseNotAvailable.
				if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "billing setup: " + result);
			}
		});
	}

	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "purchase finished: " + result);
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			Map<String, String> myPurchaseParam = new HashMap<String, String>();
			myPurchaseParam.put("funnelId", mPrefs.getString("purchase_funnel_id", ""));
			myPurchaseParam.put("clearingHouse", "Google");

			if (result.isFailure() || purchase == null) {
				myPurchaseParam.put("funnelStep", "PurchaseFailed");
				myPurchaseParam.put("reason", result.getMessage());
				unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
				return;
			}

			String sku = purchase.getSku();
			myPurchaseParam.put("anxai", sku);
			myPurchaseParam.put("funnelStep", "PurchaseComplete");
			unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);

			if (sku.equals(PurchaseItems.SKU_ADSFREE)) {
				Utility.turnOffAds(mContext);
				myPurchaseParam.put("funnelStep", "AdsTurnedOff");
			} else {
				// A pack is bought when the default preferences hold true under its SKU.
				mPrefs.edit().putBoolean(sku, true).commit();
				Packs.updatePackList();
				if (CatPackFragment.packPurchasing != null) CatPackFragment.setCurrentPack(CatPackFragment.packPurchasing, mContext);
				myPurchaseParam.put("funnelStep", "PackUnlocked");
			}
			unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
		}
	};
}
