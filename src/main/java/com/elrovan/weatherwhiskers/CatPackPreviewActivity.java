package com.elrovan.weatherwhiskers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shows the pack named by the passedPack* extras with the preview images of
 * CatPackFragment.mPurchaseAssets, and one button that buys the pack when it is not bought, or
 * switches it on or off when it is. Closes on INTENT_ACTION_CLOSE_PREVIEW, which Packs sends once
 * a switch is done.
 */
public class CatPackPreviewActivity extends ImageLoadBaseActivity {

	private static final String TAG = "CatPackPreviewActivity";
	private PurchaseObserver mPurchaseObserver;
	private UnifiedLog unifiedLog;
	private Packs pack;
	private String packSku;
	private String packName;
	private String packPrice;
	private boolean packPurchased;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cat_pack_preview);
		mPurchaseObserver = new PurchaseObserver(this);
		unifiedLog = new UnifiedLog(((WeatherWhiskersApplication) getApplicationContext()).getUnifiedLog());

		Intent intent = getIntent();
		packSku = intent.getStringExtra("passedPackSku");
		packName = intent.getStringExtra("passedPackName");
		packPrice = intent.getStringExtra("passedPackPrice");
		packPurchased = intent.getBooleanExtra("passedPackPurchased", false);
		// -1 (a "buy cats" ad) means the pack is not known by its place in the list.
		int packIndex = intent.getIntExtra("passedPackIndex", -1);
		pack = (packIndex >= 0) ? Packs.getPackByIndex(packIndex) : Packs.getPackBySku(packSku);
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "preview of " + packName + " (" + packSku + ")");

		TextView title = (TextView) findViewById(R.id.tv_preview_title);
		title.setTypeface(Typefaces.tf_archivo_narrow_bold);
		title.setText(intent.getStringExtra("passedPackNameLol") + " " + getString(R.string.kittehs));

		LinearLayout images = (LinearLayout) findViewById(R.id.preview_images);
		if (CatPackFragment.mPurchaseAssets != null) {
			for (PurchaseAsset asset : CatPackFragment.mPurchaseAssets) {
				View item = getLayoutInflater().inflate(R.layout.cat_pack_preview_item, images, false);
				((TextView) item.findViewById(R.id.tv_preview_name)).setText(asset.getPreviewImageName());
				imageLoader.displayImage(asset.getPreviewImage(), (ImageView) item.findViewById(R.id.iv_preview_image));
				images.addView(item);
			}
		}

		final boolean toBuy = !packPurchased && !"Original".equals(packName);
		Button button = (Button) findViewById(R.id.btn_preview_pack);
		button.setTypeface(Typefaces.tf_archivo_narrow_bold);
		if (toBuy) {
			button.setText("Buy - " + packPrice + " USD");
		} else {
			button.setText(Packs.currentPacks.contains(packName) ? "Tap 2 turn off" : "Unleash");
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toBuy) {
					buyPack();
				} else if (pack.isInCurrentPacks()) {
					if (!pack.removedFromCurrentPacks(CatPackPreviewActivity.this)) {
						Toast.makeText(CatPackPreviewActivity.this, "Oops! U must have at least 1 pack selected!", Toast.LENGTH_SHORT).show();
					}
				} else {
					CatPackFragment.setCurrentPack(pack, CatPackPreviewActivity.this);
				}
			}
		});

		registerReceiver(mCloseReceiver, new IntentFilter(Constants.INTENT_ACTION_CLOSE_PREVIEW));
	}

	private void buyPack() {
		// A fresh funnel id, saved so the purchase steps PurchaseObserver logs carry it too.
		String funnelId = UUID.randomUUID().toString();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("purchase_funnel_id", funnelId).commit();
		Map<String, String> myPurchaseParam = new HashMap<String, String>();
		myPurchaseParam.put("funnelId", funnelId);
		myPurchaseParam.put("funnelStep", "ClickToPurchase");
		myPurchaseParam.put("anxai", packSku);
		myPurchaseParam.put("assetName", "pack." + packName);
		unifiedLog.logEvent(this, "PurchaseStep", myPurchaseParam);

		try {
			CatPackFragment.packPurchasing = pack;
			mPurchaseObserver.mHelper.launchPurchaseFlow(this, packSku, 20130829, mPurchaseObserver.mPurchaseFinishedListener, "");
			myPurchaseParam.put("funnelStep", "OpenPurchaseDialog");
		} catch (IllegalStateException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			myPurchaseParam.put("funnelStep", "PurchaseNotAvailable");
		}
		unifiedLog.logEvent(this, "PurchaseStep", myPurchaseParam);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mPurchaseObserver.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCloseReceiver);
	}

	private BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
