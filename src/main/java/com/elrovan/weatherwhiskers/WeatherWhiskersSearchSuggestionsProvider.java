/*
 * Supplies location-name search suggestions by querying an autocomplete web service. query()
 * routes through a UriMatcher: suggestion URIs return a MatrixCursor of locations that have usable
 * time zone data, location/# URIs return null, and any other URI throws. Each completed suggestion
 * lookup also stores the query and the count of kept matches in default shared preferences.
 * Insert, update and delete change nothing.
 */
package com.elrovan.weatherwhiskers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWhiskersSearchSuggestionsProvider extends ContentProvider {
	
	private static final String TAG = "WeatherWhiskersSearchSuggestionsProvider";

	
	public static String AUTHORITY = "com.elrovan.weatherwhiskers.WeatherWhiskersSearchSuggestionsProvider";
	 
	/**
	 * The intent data id column repeats the location name, so a chosen suggestion hands the name
	 * itself to the search intent.
	 */
	private static final String[] COLUMNS = {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
	
	public static final String LOCATION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE;
	 
	private static final int SEARCH_SUGGEST = 0;
	private static final int GET_LOCATION = 1;
	
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	/**
	 * Builds up a UriMatcher for search suggestion and location queries.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		// to get location/1234
		matcher.addURI(AUTHORITY, "location/#",
				GET_LOCATION);
		// to get suggestions...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		// Matches the suggestion path with a trailing segment, but the query text is still read
		// from selectionArgs.
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);
	
		return matcher;
	}
	
	@Override
	public boolean onCreate() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		mEditor = mPrefs.edit();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		
		switch (sURIMatcher.match(uri)) {
			case SEARCH_SUGGEST:
				if (selectionArgs == null) {
					throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
				}
				// Only the first selection argument is used as the search text.
				cursor = getSuggestions(selectionArgs[0]);
				break;
			case GET_LOCATION:
				if (WeatherWhiskersApplication.DEBUG) Log.v(TAG, "GET_LOCATION");
				cursor = getLocation(uri);
				break;

			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		return cursor;
	}
	
	private Cursor getSuggestions(String query) {
		
		Cursor cursor = null;
		
		// A null or empty query returns a null cursor without any network call.
		if (query != null && query.length() != 0) {
			cursor = new MatrixCursor(COLUMNS);
			
			try {
				JSONObject responseData = NetworkUtility.httpGetResponse("http://autocomplete.wunderground.com/aq?query=" + Uri.encode(query));
				if (responseData == null) {
					cursor = null;
				} else {
					JSONArray locationArray = responseData.getJSONArray("RESULTS");
					
					if (locationArray != null) {
						// Starts at the number of results and loses one for each skipped entry, so
						// 5 results with 2 skipped store a count of 3.
						int matchcount = locationArray.length();
						
						for (int i = 0; i < locationArray.length(); i++) {
							JSONObject currentLocation = locationArray.getJSONObject(i);
							String suggestedLocation = currentLocation.getString("name");
							// Throws a JSONException when the entry lacks a zmw field, which
							// discards the whole cursor.
							currentLocation.getString("zmw");
							/* Locations without time zone data, or with time zones reported as MISSING, are skipped. */
							boolean badLocation = false;
							if (currentLocation.has("tz") && currentLocation.has("tzs")) {
								String tz = currentLocation.getString("tz");
								String tzs = currentLocation.getString("tzs");
								
								// A time zone reported as the literal MISSING counts the same as
								// an absent one.
								if (tz == null || tz.equals("MISSING") || tzs == null ||  tzs.equals("MISSING")) {
									badLocation = true;
								}
							} else {
								badLocation = true;
							}
							// The row _ID is the entry's position in the response, so ids can have
							// gaps where entries were skipped.
							if (!badLocation) {
								((MatrixCursor)cursor).addRow(new Object[] { i, suggestedLocation, suggestedLocation });
							} else {
								matchcount--;
							}
						}
						// Preferences are written only after the whole loop succeeds, so a JSON
						// error saves neither the query nor the count.
						mEditor.putString("search_query", query);
						mEditor.putInt("search_matchcount", matchcount);
						mEditor.commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Parse errors are reported to the caller as a null cursor, the same as a failed
				// fetch.
				cursor = null;
			}
		}
		return cursor;
	}
	
	private Cursor getLocation(Uri uri) {
		// Returns null for every location URI, so GET_LOCATION queries give no cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		
		switch (sURIMatcher.match(uri)) {
			case SEARCH_SUGGEST:
				type = SearchManager.SUGGEST_MIME_TYPE;
				break;
			case GET_LOCATION:
				type = LOCATION_MIME_TYPE;
				break;

			default:
				// Unknown URIs throw here too, matching query().
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns null and stores nothing.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and reports zero rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values,
						String selection, String[] selectionArgs) {
		// Updates nothing and reports zero rows.
		return 0;
	}
}
