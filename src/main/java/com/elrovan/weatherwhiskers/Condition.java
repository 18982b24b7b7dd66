package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A weather condition of the remote configuration (name, Fahrenheit range, day/night/both) with
 * the cat assets of every switched-on pack that has it.
 */
public class Condition {
	private static final String TAG = "WeatherWhiskersCondition";

	private static final ArrayList<Condition> conditionList = new ArrayList<Condition>();
	/** The stored JSON the list was last built from; a rebuild from the same text is no change. */
	private static String loadedFrom = null;

	private String name;
	private int tempLow;
	private int tempHigh;
	private String dayNight;
	private ArrayList<Asset> assetsList = new ArrayList<Asset>();
	private int index;
	private Random rand = new Random();

	/**
	 * Rebuilds the list from what WeatherWhiskersConfigurationService stored in "config_file":
	 * every array of "conditionsArray" (one per switched-on pack), else "conditions", else the
	 * bundled assets/conditions.json. Conditions
	 * with the same name, range and day/night share one entry holding all their assets. Returns
	 * whether the list changed.
	 */
	public static boolean updateConditionList() {
		SharedPreferences prefs = WeatherWhiskersApplication.getAppInstance().getSharedPreferences("config_file", Context.MODE_PRIVATE);
		ArrayList<String> arrays = new ArrayList<String>();
		Set<String> set = prefs.getStringSet("conditionsArray", null);
		if (set != null && !set.isEmpty()) {
			arrays.addAll(set);
		} else if (prefs.getString("conditions", null) != null) {
			arrays.add(prefs.getString("conditions", null));
		} else {
			// Until the first remote configuration arrives, the bundled one stands in.
			arrays.add(Utility.loadJSONFromAsset(WeatherWhiskersApplication.getAppInstance(), "conditions.json"));
		}
		String source = arrays.toString();
		synchronized (conditionList) {
			if (source.equals(loadedFrom)) return false;
		}
		ArrayList<Condition> merged = new ArrayList<Condition>();
		try {
			for (String array : arrays) {
				JSONArray conditions = new JSONArray(array);
				for (int i = 0; i < conditions.length(); i++) {
					JSONObject obj = conditions.getJSONObject(i);
					Condition con = null;
					for (Condition c : merged) {
						if (c.name.equalsIgnoreCase(obj.getString("name")) && c.tempLow == obj.getInt("tempLow")
								&& c.tempHigh == obj.getInt("tempHigh") && c.dayNight.equalsIgnoreCase(obj.getString("dayNight"))) {
							con = c;
						}
					}
					if (con == null) {
						con = new Condition();
						con.name = obj.getString("name");
						con.tempLow = obj.getInt("tempLow");
						con.tempHigh = obj.getInt("tempHigh");
						con.dayNight = obj.getString("dayNight");
						merged.add(con);
					}
					JSONArray assets = obj.getJSONArray("assets");
					for (int j = 0; j < assets.length(); j++) {
						JSONObject a = assets.getJSONObject(j);
						Asset asset = new Asset();
						asset.setCatBgImagePortrait(a.optString("catBgImagePortrait", null));
						asset.setCatBgImageLandscape(a.optString("catBgImageLandscape", null));
						asset.setCatHeadImage(a.optString("catHeadImage", null));
						asset.setWidgetSymbolImage(a.optString("widgetSymbolImage", null));
						asset.setSymbolFont(a.optString("symbolFont", null));
						asset.setColorCode(a.optString("colorCode", null));
						asset.setCommentary(a.optString("commentary", null));
						asset.setWidgetCommentary(a.optString("widgetCommentary", null));
						con.assetsList.add(asset);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		for (Condition c : merged) c.setIndex();
		synchronized (conditionList) {
			conditionList.clear();
			conditionList.addAll(merged);
			loadedFrom = source;
		}
		if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "conditions updated: " + merged.size());
		return true;
	}

	public static ArrayList<Condition> getAllConditions() {
		return conditionList;
	}

	/**
	 * Matches name, temperature range and day or night at the local time of date (seconds) plus
	 * tzOffset (minutes); 6:00 to 17:59 is day. Falls back to "Unknown", then the last condition.
	 */
	public static Condition getConditionByNameTempDate(String name, int temp, long date, int tzOffset) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis((date + tzOffset * 60L) * 1000L);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		return find(name, temp, (hour >= 6 && hour < 18) ? "day" : "night");
	}

	/**
	 * For a whole day's forecast, so a "day" or "both" condition is taken.
	 */
	public static Condition getConditionByNameTemp(String name, int temp) {
		return find(name, temp, "day");
	}

	private static Condition find(String name, int temp, String dayOrNight) {
		synchronized (conditionList) {
			for (String n : new String[] { name, "Unknown" }) {
				for (Condition c : conditionList) {
					if (c.name.equalsIgnoreCase(n) && c.tempLow <= temp && temp <= c.tempHigh
							&& (c.dayNight.equalsIgnoreCase("both") || c.dayNight.equalsIgnoreCase(dayOrNight))) {
						return c;
					}
				}
			}
			return conditionList.isEmpty() ? null : conditionList.get(conditionList.size() - 1);
		}
	}

	public String getName() {
		return name;
	}

	public ArrayList<Asset> getAssetsList() {
		return assetsList;
	}

	public Asset getAsset() {
		return assetsList.get(rand.nextInt(assetsList.size()));
	}

	public Asset getAssetByIndex(int index) {
		return assetsList.get(index);
	}

	private void setIndex() {
		index = assetsList.isEmpty() ? 0 : rand.nextInt(assetsList.size());
	}

	/**
	 * Round robin from a random start, as Packs does: returns the current index then advances it.
	 */
	public int getIndex() {
		if (index >= assetsList.size()) {
			index = 0;
		}
		return index++;
	}
}
