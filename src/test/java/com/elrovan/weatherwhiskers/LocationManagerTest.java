/*
 * Drives the location manager screen and the search suggestions it uses. Suggestion queries and
 * chosen-suggestion intents are built from the searchable XML's attributes, the same way the
 * platform search UI builds them. Rows are deleted, reordered and tapped through the drag-sort
 * list. Each test checks the static WeatherWhiskersApplication.locationList, the last broadcast
 * the app sent, and the location_list entry in default preferences.
 */
package com.elrovan.weatherwhiskers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 7: search suggestions, adding, deleting and reordering locations, the local-weather switch. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	/**
	 * The Android XML namespace, needed to read attributes such as searchSuggestAuthority from the
	 * searchable resource.
	 */
	private static final String NS = "http://schemas.android.com/apk/res/android";
	private final WeatherWhiskersApplication app = (WeatherWhiskersApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The searchable xml's attribute, as the search UI reads it. */
	private String searchable(String name) throws Exception {
		// The empty loop only advances the parser to the first start tag, the searchable root,
		// whose attributes are read.
		XmlResourceParser xml = app.getResources().getXml(R.xml.searchable);
		while (xml.next() != XmlResourceParser.START_TAG) { }
		return xml.getAttributeValue(NS, name);
	}

	/** The suggestion query the search UI makes for the typed text. */
	private Cursor suggest(String typed) throws Exception {
		Uri uri = Uri.parse("content://" + searchable("searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
		return app.getContentResolver().query(uri, null, searchable("searchSuggestSelection"), new String[] { typed }, null);
	}

	/**
	 * Adds the names to the static list first, then creates, starts and resumes the manager
	 * activity.
	 */
	private WeatherWhiskersLocationManageActivity manager(String... names) {
		for (String name : names) WeatherWhiskersApplication.locationList.add(new Location(name));
		return Robolectric.setupActivity(WeatherWhiskersLocationManageActivity.class);
	}

	/**
	 * Joins each name followed by ';', so order and count compare as one string. For example, two
	 * rows give "Miami, FL;New York, NY;".
	 */
	private static String names(List<Location> list) {
		StringBuilder s = new StringBuilder();
		for (Location l : list) s.append(l.getName()).append(';');
		return s.toString();
	}

	/**
	 * The last broadcast recorded by the shadow application. This throws if nothing was sent.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void suggestionsComeFromTheStandInWithoutMissingTimeZones() throws Exception {
		// "New" matches two suggestions, but only one row comes back.
		Cursor c = suggest("New");
		// "Newark, NJ" has its tz MISSING and is left out
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("New York, NY", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The match count stored is the number of rows returned, not counting the left-out entry.
		assertEquals(1, prefs.getInt("search_matchcount", -1));
		// an empty query asks nothing and keeps the last query
		assertNull(suggest(""));
		assertEquals("New", prefs.getString("search_query", null));
	}

	@Test
	public void chosenSuggestionIsAddedAndSaved() throws Exception {
		// setup creates, starts and resumes the activity, so the menu exists for the click.
		ActivityController<WeatherWhiskersLocationManageActivity> controller =
				Robolectric.buildActivity(WeatherWhiskersLocationManageActivity.class).setup();
		// clickMenuItem is true only if the activity handled the add item.
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_add_location));
		Cursor c = suggest("Chicago");
		c.moveToFirst();
		// the intent the search UI sends for a chosen suggestion
		String data = searchable("searchSuggestIntentData") + "/" + Uri.encode(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		// a device pauses the activity around a new intent
		controller.pause().newIntent(new Intent(searchable("searchSuggestIntentAction"), Uri.parse(data))).resume();
		// After the new intent, running the main looper lets the list adapter pick up the added
		// row.
		ListView list = (ListView) controller.get().findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();

		// The chosen suggestion becomes the only location. It is announced with the add broadcast
		// and saved as a one-element array.
		assertEquals("Chicago, IL;", names(WeatherWhiskersApplication.locationList));
		assertEquals(Constants.INTENT_ACTION_LOCATION_ADD, lastBroadcast().getAction());
		assertEquals("[{\"name\":\"Chicago, IL\"}]", prefs.getString("location_list", null));
		// the manager's list shows the new row
		assertEquals("Chicago, IL", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void deleteAndReorderChangeAndKeepTheSavedList() {
		WeatherWhiskersLocationManageActivity activity = manager("New York, NY", "Chicago, IL", "Miami, FL");
		DragSortListView list = (DragSortListView) activity.findViewById(R.id.listView1);
		// Moving row 0 to 2 turns New York, Chicago, Miami into Chicago, Miami, New York and sends
		// the reorder broadcast.
		list.moveItem(0, 2);
		assertEquals(Constants.INTENT_ACTION_LOCATION_REORDERED, lastBroadcast().getAction());

		// After the move, row 0 is Chicago. Its delete button only opens a confirmation, and the
		// positive button is what removes the row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion's broadcast and save are checked after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Constants.INTENT_ACTION_LOCATION_DELETE, lastBroadcast().getAction());
		// Removing Chicago leaves Miami then New York, and the saved JSON keeps that reordered
		// sequence.
		assertEquals("Miami, FL;New York, NY;", names(WeatherWhiskersApplication.locationList));
		assertEquals("[{\"name\":\"Miami, FL\"},{\"name\":\"New York, NY\"}]", prefs.getString("location_list", null));
	}

	@Test
	public void switchAndRowTapFollowTheCurrentLocation() {
		// The fix is set before the activity starts, so a current location exists next to the one
		// saved name.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(41.88);
		fix.setLongitude(-87.63);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		WeatherWhiskersLocationManageActivity activity = manager("Miami, FL");
		// One saved location plus the current location gives two entries.
		assertEquals(2, app.getAllLocationList(true).size());

		// the current location's page comes first, so row 0 is page 1
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// Tapping a row's clicker also finishes the manager.
		list.getAdapter().getView(0, null, list).findViewById(R.id.clicker).performClick();
		assertEquals(Constants.INTENT_ACTION_LOCATION_VIEW, lastBroadcast().getAction());
		assertEquals(1, lastBroadcast().getIntExtra("position", -1));
		assertTrue(activity.isFinishing());

		// After the switch is clicked, the local-switch broadcast goes out. The list with the
		// current location asked for then holds only Miami, even though the fix is still
		// available.
		activity.findViewById(R.id.switch1).performClick();
		assertEquals(Constants.INTENT_ACTION_LOCAL_SWITCH, lastBroadcast().getAction());
		assertEquals("Miami, FL;", names(app.getAllLocationList(true)));
	}
}
