package com.elrovan.weatherwhiskers;

/**
 * Shared keys and broadcast action strings for the app. Senders and receivers must use the same
 * string, so changing a value breaks any receiver still registered for the old one.
 */
public class Constants {

	public static final String LOCAL_WEATHER_ENABLED="local_weather_enabled";
	public static final int CURRENT = 1;

	public static final String INTENT_ACTION_LOCATION_ADD = 
			"com.elrovan.weatherwhiskers.intent.action.LOCATION_ADD";
	public static final String INTENT_ACTION_LOCATION_DELETE = 
			"com.elrovan.weatherwhiskers.intent.action.LOCATION_DELETE";
	public static final String INTENT_ACTION_LOCATION_REORDERED = 
			"com.elrovan.weatherwhiskers.intent.action.LOCATION_REORDERED";
	
	public static final String INTENT_ACTION_LOCATION_VIEW = 
			"com.elrovan.weatherwhiskers.intent.action.LOCATION_VIEW";
	public static final String INTENT_ACTION_LOCAL_UPDATE = 
			"com.elrovan.weatherwhiskers.intent.action.LOCAL_UPDATE";
	public static final String INTENT_ACTION_CONFIGURATION_UPDATED = 
			"com.elrovan.weatherwhiskers.intent.action.CONFIGURATION_UPDATED";
	/**
	 * The action value repeats the constant's name as its suffix, unlike its neighbours; receivers
	 * match the full string as written.
	 */
	public static final String INTENT_ACTION_LOCATION_SERVICE_STATUS_CHANGED = 
			"com.elrovan.weatherwhiskers.intent.action.INTENT_ACTION_LOCATION_SERVICE_STATUS_CHANGED";
	public static final String INTENT_ACTION_LOCAL_SWITCH =
			"com.elrovan.weatherwhiskers.intent.action.LOCAL_SWITCH";
	
	//INTENT TO SCROLL TO WEATHER CATS
	public static final String INTENT_ACTION_MORE_CATS =
			"com.weatherwhiskers.more.cats";
	public static final String INTENT_ACTION_MORE_CATS_AD =
			"com.weatherwhiskers.more.cats.ad";
	
	//INTENT TO CLOSE PREVIEW
	public static final String INTENT_ACTION_CLOSE_PREVIEW =
			"com.weatherwhiskers.close.preview";
	
	//INTENT TO OPEN PREVIEW
	public static final String INTENT_ACTION_AUTO_OPEN_PREVIEW =
			"com.weatherwhiskers.auto.open.preview";
	
	//INTENT TO DEEP LINK TO PREVIEW
	public static final String INTENT_ACTION_DEEP_LINK_PREVIEW =
			"com.weatherwhiskers.deep.link.preview";
	
	//INTENT TO REFRESH THE DATA
	public static final String INTENT_ACTION_REFRESH_DATA =
			"com.weatherwhiskers.refresh.data";
	
	//INTENT TO COLOR ACTION BAR
	public static final String INTENT_ACTION_COLOR_ACTIONBAR =
			"com.weatherwhiskers.color.actionbar";
	
	//INTENT TO TOGGLE THE DRAWER
	public static final String INTENT_ACTION_TOGGLE =
			"com.weatherwhiskers.toggle";
	
	//INTENT TO BOUNCE BUTTON
	public static final String INTENT_ACTION_BUTTON_BOUNCE =
			"com.weatherwhiskers.button.bounce";
	
	//INTENT TO UPDATE DOWNLOADABLE ASSET STORE PACKS
	public static final String INTENT_ACTION_UPDATE_PACKS =
			"com.weatherwhiskers.update.packs";
	
	public static final String INTENT_ACTION_NOT_CURRENT = 
			"com.weatherwhiskers.not.cur.loc";
	
	//INTENT FOR FIRST LOCATION
	public static final String INTENT_ACTION_FIRST_LOCATION = 
			"com.weatherwhiskers.first.location";
	
	//INTENT FOR "CUR. LOC."
	public static final String INTENT_ACTION_CURRENT = 
			"com.weatherwhiskers.cur.loc";

}
