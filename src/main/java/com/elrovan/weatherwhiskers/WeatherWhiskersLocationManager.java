/*
 * Answers whether the device can supply a coarse position and returns the last known fix. The
 * constructor fetches the system LocationManager and sets up coarse-accuracy criteria; the query
 * methods then ask that manager for matching enabled providers and cached locations.
 */
package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import java.util.List;

public class WeatherWhiskersLocationManager {

	private static WeatherWhiskersLocationManager mInstance = null;
	private Criteria mCriteria;
	private LocationManager mLocationManager;
	private android.location.Location mRawLocation;
	
	private WeatherWhiskersLocationManager() {
		mLocationManager = (LocationManager) WeatherWhiskersApplication
				.getAppInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		mCriteria = new Criteria();
		// Coarse accuracy with no altitude lets network-based providers count as a match.
		mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		mCriteria.setAltitudeRequired(false);
	}
	
	public static WeatherWhiskersLocationManager getInstance() {
		if(mInstance == null) {
			return new WeatherWhiskersLocationManager();
		} 
		return mInstance;
	}
	/**
	 * True only when at least one enabled provider meets the criteria and a cached location can be
	 * read.
	 */
	public boolean haveCurrentLocation() {
		return getInstance().isLocationProviderFounded() && getInstance().getRawLocation() != null;
	}
	
	public boolean isLocationProviderFounded() {
		List<String> providers = mLocationManager.getProviders(mCriteria, true);
		return !providers.isEmpty(); 
	}
	
	/**
	 * Returns null when no enabled provider fits the criteria; otherwise it tries the best
	 * provider's cache, then the network provider's.
	 */
	public android.location.Location getRawLocation() {
		String selectedProvider = mLocationManager.getBestProvider(mCriteria,
				true);

		if (selectedProvider == null) {
			return null;
		}
		mRawLocation = mLocationManager
				.getLastKnownLocation(selectedProvider);
		if(mRawLocation == null) {
			mRawLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return mRawLocation;
	}
}
