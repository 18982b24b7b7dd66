/*
 * Holds the ad units the popup can show and hands them out in rotation; they load from the
 * ad_units preferences as indexed keys. updateAdsUnit rebuilds the shared list under its lock. It
 * skips app-download units whose app is already installed and adjusts the static launchCount
 * threshold. getAdsUnit returns the head of the list and rotates it under the same lock.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;

public class AdsUnit {
	private static final String TAG = "AdsUnit";
	
	/**
	 * Number of launches between popups. updateAdsUnit sets it to 7 or 5 for each app-download
	 * unit, the last such unit processed wins, and the value stays unchanged when no unit has that
	 * type.
	 */
	public static int launchCount = 5;
	
	private String title;
	private String type;
	private String img;
	private String appid;
	private String link;
	private String sku;
	
	private static ArrayList<AdsUnit> adsUnitList = new ArrayList<AdsUnit>();

	// The units an earlier WeatherWhiskersAdsUpdateService run saved are there from the first use,
	// before this launch's fetch ends.
	static {
		updateAdsUnit();
	}
	
	public static void updateAdsUnit() {
		synchronized(adsUnitList) {
			// Clearing first means a stored count of 0 leaves the list empty, so getAdsUnit
			// returns null.
			adsUnitList.clear();
			
			SharedPreferences mPrefs = WeatherWhiskersApplication.getAppInstance().getApplicationContext().getSharedPreferences("ad_units", Context.MODE_PRIVATE);
			
			int numOfAds = mPrefs.getInt("num_of_ads",0);
			
			if (numOfAds == 0){
				return;
			}
						
			for (int i = 0;i < numOfAds;i++) {
				AdsUnit mAdsUnit = new AdsUnit();
				
				// Keys are the field name plus the index, e.g. title0, img0 and type0 for the
				// first unit. A missing key gives a null field.
				String title = mPrefs.getString("title"+i, null);
				mAdsUnit.setTitle(title);
			
				String img = mPrefs.getString("img"+i, null);
				mAdsUnit.setImg(img);
				
				String type = mPrefs.getString("type"+i, null);
				mAdsUnit.setType(type);
				
				// Each type reads only its own extra keys: sku stays null except for buy cats, and
				// appid and link stay null except for app download.
				if (type != null && type.equals("buy cats")){
					String sku = mPrefs.getString("sku"+i, null);
					mAdsUnit.setSku(sku);
				}
				
				if (type != null && type.equals("app download")) {
					String appid = mPrefs.getString("app_id"+i, null);
					
					boolean appInstalled = appInstalledOrNot(appid);
					if (appInstalled) {
						// advertised app already installed: skip it and show ads less often
						launchCount = 7;
						continue;
					}
					launchCount = 5;
					
					mAdsUnit.setAppid(appid);

					String link = mPrefs.getString("link"+i, null);
					mAdsUnit.setLink(link);
				}
				
				adsUnitList.add(mAdsUnit);
			}

		}
	}
	
    private static boolean appInstalledOrNot(String packageName) {
        PackageManager pm = WeatherWhiskersApplication.getAppInstance().getApplicationContext().getPackageManager();
        boolean app_installed = false;
        
        try {
           // Any package found under this name counts as installed; the activities flag only
           // changes how much info is fetched.
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           app_installed = false;
        }
        
        return app_installed;
    }

	
	
	public static AdsUnit getAdsUnit() {
		AdsUnit unit;
		
		synchronized(adsUnitList) {
			if (adsUnitList != null && adsUnitList.size() > 0) {
				// get the first element
				unit = adsUnitList.get(0);
	
				// rotate the elements to the right once
				Collections.rotate(adsUnitList, 1);
			} else {
				unit = null;
			}
		}
		
		return unit;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}
}
