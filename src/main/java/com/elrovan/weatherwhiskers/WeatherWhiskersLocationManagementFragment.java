/*
 * Lets the user manage the shared list of saved places, turn local weather on or off, and open a
 * place's forecast. onCreateView builds the views and binds the adapter to
 * WeatherWhiskersApplication.locationList, so every drag, swipe and delete changes that shared
 * list. onResume reads the local-weather preference and attaches the toggle listener, and onPause
 * detaches it. Changes go out as broadcasts (reorder, delete, local switch, view) plus unified-log
 * events. A tapped row sends its position, shifted by one when local weather is on, and then
 * closes the host activity.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherWhiskersLocationManagementFragment extends Fragment implements
		LocationListener {
	private static final String TAG = "WeatherWhiskersLocationManagementFragment";
	private DragSortListView mListView;
	private SharedPreferences mPrefs;
	private CheckBox mCheckBox;
	private Switch mSwitch;
	/**
	 * Set in onCreateView and read by the drag/drop and remove listeners, so those must not run
	 * before the view is created.
	 */
	private LocationListAdapter mLocationListAdapter;
	private LocationManager mLocationManager;
	/**
	 * Host activity captured in onCreateView; preferences, broadcasts, dialogs and finish() all go
	 * through it.
	 */
	private FragmentActivity mContext;
	private MMUnifiedLogging unifiedLog;

	/**
	 * Moves the item by removing it at the old index and inserting it at the new one. With from 2
	 * and to 0, the list [A,B,C] becomes [C,A,B].
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			com.elrovan.weatherwhiskers.Location item = WeatherWhiskersLocationManagementFragment.this.mLocationListAdapter
					.getItem(from);
			WeatherWhiskersLocationManagementFragment.this.mLocationListAdapter
					.remove(item);
			WeatherWhiskersLocationManagementFragment.this.mLocationListAdapter
					.insert(item, to);
			// A drop back onto the same row leaves the order unchanged, so nothing is broadcast or
			// logged.
			if (from != to) {
				Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCATION_REORDERED);
				WeatherWhiskersLocationManagementFragment.this.mContext
						.sendBroadcast(mIntent);
				Map<String, String> myParam = new HashMap<String, String>();
				myParam.put("stepName", "REORDER");
				myParam.put("locationName", item.getName());
				myParam.put("anxs",
						WeatherWhiskersLocationManagementFragment.class
								.getName());
				unifiedLog.logEvent(
						WeatherWhiskersLocationManagementFragment.this.mContext,
						"LocationSetting", myParam);
			}
		}
	};

	/**
	 * Handles the list's own remove gesture. It drops the item silently, with no confirmation,
	 * broadcast or log event.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Indexes outside 0..count-1 are ignored, so a stale index cannot throw.
			if (which >= 0 && which < mLocationListAdapter.getCount()) {
				WeatherWhiskersLocationManagementFragment.this.mLocationListAdapter
						.remove(mLocationListAdapter.getItem(which));
			}
		}
	};

	public WeatherWhiskersLocationManagementFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mContext = getActivity();
		if (mContext != null) {
			unifiedLog = ((WeatherWhiskersApplication) mContext
					.getApplicationContext()).getUnifiedLog();
			Map<String, String> mParam = new HashMap<String, String>();
			mParam.put("anxs",
					WeatherWhiskersLocationManagementFragment.class.getName());
			unifiedLog.logEvent(mContext, "ApplicationView", mParam);
		}

		View v;
		boolean hasLocation;

		v = inflater.inflate(
				R.layout.fragment_weather_whiskers_location_management,
				container, false);

		// Checked once per view creation; the toggle stays disabled until the view is rebuilt.
		hasLocation = WeatherWhiskersLocationManager.getInstance()
				.haveCurrentLocation();

		// The isIceCream resource chooses the control: a Switch when true, a CheckBox otherwise.
		// Only the chosen field is assigned, and every later method branches on the same resource
		// so it never touches the null one.
		if (this.getResources().getBoolean(R.bool.isIceCream)) {
			mSwitch = (Switch) v.findViewById(R.id.switch1);
			mSwitch.setTypeface(Typefaces.tf_archivo_narrow_regular);

			/**
			 * If there is no current location, the switch is disabled.
			 */
			if (!hasLocation) {
				mSwitch.setEnabled(false);
			}
		} else {
			mCheckBox = (CheckBox) v.findViewById(R.id.checkBox1);
			mCheckBox.setTypeface(Typefaces.tf_archivo_narrow_regular);

			/**
			 * If there is no current location, the check box is disabled.
			 */
			if (!hasLocation) {
				mCheckBox.setEnabled(false);
			}
		}

		mListView = (DragSortListView) v.findViewById(R.id.listView1);

		// The adapter wraps the application-wide list itself rather than a copy.
		this.mLocationListAdapter = new LocationListAdapter(mContext,
				R.layout.location_list_item,
				WeatherWhiskersApplication.locationList);
		mListView.setAdapter(mLocationListAdapter);

		mListView.setDropListener(onDrop);
		mListView.setRemoveListener(onRemove);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to true, so local weather counts as enabled until the user turns it off.
		boolean isLocalEnabled = mPrefs.getBoolean(
				Constants.LOCAL_WEATHER_ENABLED, true);
		// Places added by search (the activity's handleIntent) join the shared list while paused.
		mLocationListAdapter.notifyDataSetChanged();

		if (this.getResources().getBoolean(R.bool.isIceCream)) {
			// setChecked runs before the new listener is attached, so restoring the saved state
			// does not write the preference or broadcast again.
			mSwitch.setChecked(isLocalEnabled);
			mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (WeatherWhiskersApplication.DEBUG) {
						Log.v(TAG, "onChechChanged-isChecked:" + isChecked);
					}
					// commit() writes synchronously, so the value is stored before the broadcast
					// below is sent.
					SharedPreferences.Editor mPrefEdit = PreferenceManager
							.getDefaultSharedPreferences(mContext).edit();

					Map<String, String> myParam = new HashMap<String, String>();
					if (isChecked) {
						mPrefEdit.putBoolean(
								Constants.LOCAL_WEATHER_ENABLED,
								true);
						mPrefEdit.commit();
						myParam.put("label", "on");
						myParam.put("type", "switch");
						myParam.put("anxs",
								WeatherWhiskersLocationManagementFragment.class
										.getName());
						unifiedLog.logEvent(mContext, "UIControl", myParam);

					} else {
						mPrefEdit.putBoolean(
								Constants.LOCAL_WEATHER_ENABLED,
								false);
						mPrefEdit.commit();
						myParam.put("label", "off");
						myParam.put("type", "switch");
						myParam.put("anxs",
								WeatherWhiskersLocationManagementFragment.class
										.getName());
						unifiedLog.logEvent(mContext, "UIControl", myParam);

					}

					// Sent on every change in either direction; receivers must read the preference
					// to learn the new state.
					Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCAL_SWITCH);
					mContext.sendBroadcast(mIntent);

				}

			});
		} else {
			mCheckBox.setChecked(isLocalEnabled);
			mCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (WeatherWhiskersApplication.DEBUG) {
								Log.v(TAG, "onChechChanged-isChecked:"
										+ isChecked);
							}
							SharedPreferences.Editor mPrefEdit = PreferenceManager
									.getDefaultSharedPreferences(mContext)
									.edit();

							Map<String, String> myParam = new HashMap<String, String>();
							if (isChecked) {
								mPrefEdit
										.putBoolean(
												Constants.LOCAL_WEATHER_ENABLED,
												true);
								mPrefEdit.commit();
								myParam.put("label", "checked");
								myParam.put("type", "checkbox");
								myParam.put(
										"anxs",
										WeatherWhiskersLocationManagementFragment.class
												.getName());
								unifiedLog.logEvent(mContext, "UIControl",
										myParam);
							} else {
								mPrefEdit
										.putBoolean(
												Constants.LOCAL_WEATHER_ENABLED,
												false);
								mPrefEdit.commit();
								myParam.put("label", "unchecked");
								myParam.put("type", "checkbox");
								myParam.put(
										"anxs",
										WeatherWhiskersLocationManagementFragment.class
												.getName());
								unifiedLog.logEvent(mContext, "UIControl",
										myParam);
							}

							Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCAL_SWITCH);
							mContext.sendBroadcast(mIntent);

						}

					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaching the listener here keeps onResume's setChecked from firing the previous
		// listener.
		if (this.getResources().getBoolean(R.bool.isIceCream)) {
			mSwitch.setOnCheckedChangeListener(null);
		} else {
			mCheckBox.setOnCheckedChangeListener(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Generate any options specific to this fragment.
		inflater.inflate(R.menu.weather_whiskers_location_manage_menu, menu);
		MenuItem configItem = menu.findItem(R.id.menu_config);
		String environment = this.getResources()
				.getString(R.string.env);
		// The config item is shown only for the dev or stage environments or the literal ${env}
		// string; otherwise it keeps the visibility set by the menu resource.
		if (environment == null || environment.equals("dev")
				|| environment.equals("stage") || environment.equals("${env}")) {
			if (configItem != null) {
				configItem.setVisible(true);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.menu_add_location: {
			Map<String, String> myParam = new HashMap<String, String>();
			myParam.put("label", "add_location");
			myParam.put("type", "menu-item");
			myParam.put("anxs",
					WeatherWhiskersLocationManagementFragment.class.getName());
			unifiedLog.logEvent(mContext, "UIControl", myParam);
			// Adding a place goes through the activity's search UI rather than a dialog in this
			// fragment.
			this.getActivity().onSearchRequested();
			res = true;
			break;
		}
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	/**
	 * Caches a row's child views in the row's tag so that reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView locationName;
		Button delete;
		ImageView dragger;
		View clicker;
	}

	private class LocationListAdapter extends ArrayAdapter<Location> {
		private ArrayList<Location> items = new ArrayList<Location>();
		private LayoutInflater mInflater;

		public LocationListAdapter(Context context, int textViewResourceId,
				ArrayList<Location> items) {
			super(context, textViewResourceId, items);
			mInflater = LayoutInflater.from(context);
			// The same list reference goes to both super and this field, so the ArrayAdapter
			// remove and insert calls and the getCount and getItem overrides all act on one list.
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Location getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the position, so it changes whenever rows are reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.location_list_item,
						null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.locationName = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.locationName.setTypeface(Typefaces.tf_archivo_narrow_regular);
				holder.delete = (Button) convertView.findViewById(R.id.delete);
				holder.dragger = (ImageView) convertView.findViewById(R.id.drag);
				holder.clicker = convertView.findViewById(R.id.clicker);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child
				// views.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.locationName.setText(items.get(position).getName());
			// With only one place left, the delete button and drag handle are hidden, so the
			// buttons cannot empty the list.
			if (items.size() > 1) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.dragger.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.INVISIBLE);
				holder.dragger.setVisibility(View.INVISIBLE);
			}
			// Rebound on every bind so the handler captures this row's current position, even when
			// the view was recycled from another row.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(
							WeatherWhiskersLocationManagementFragment.this.mContext);
					deleteConfirmDialog.setMessage("R U Sure?");
					deleteConfirmDialog.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									Map<String, String> myParam = new HashMap<String, String>();
									myParam.put("label", "delete_location");
									myParam.put("type", "button");
									myParam.put(
											"anxs",
											WeatherWhiskersLocationManagementFragment.class
													.getName());
									unifiedLog
											.logEvent(
													WeatherWhiskersLocationManagementFragment.this.mContext,
													"UIControl", myParam);
									myParam.clear();
									myParam.put("stepName", "REMOVE");
									myParam.put(
											"locationName",
											LocationListAdapter.this.items.get(
													position).getName());
									myParam.put(
											"anxs",
											WeatherWhiskersLocationManagementFragment.class
													.getName());
									unifiedLog
											.logEvent(
													WeatherWhiskersLocationManagementFragment.this.mContext,
													"LocationSetting", myParam);
									// Removes the item at the position captured when the row was
									// bound, then refreshes the list and broadcasts the deletion.
									LocationListAdapter.this
											.remove(LocationListAdapter.this
													.getItem(position));
									LocationListAdapter.this
											.notifyDataSetChanged();
									Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCATION_DELETE);
									WeatherWhiskersLocationManagementFragment.this.mContext
											.sendBroadcast(mIntent);
								}
							});
					deleteConfirmDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									dialogInterface.dismiss();
								}
							});
					deleteConfirmDialog.create().show();
				}
			});
			holder.clicker.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent mIntent = new Intent(Constants.INTENT_ACTION_LOCATION_VIEW);
					// When local weather is enabled and on, the row index is shifted up by one;
					// for example, tapping row 2 sends 3, and sends 2 when the control is off or
					// disabled.
					int convertedPosition = position;
					if(WeatherWhiskersLocationManagementFragment.this.getResources().getBoolean(R.bool.isIceCream)) {
						if(WeatherWhiskersLocationManagementFragment.this.mSwitch.isEnabled() && WeatherWhiskersLocationManagementFragment.this.mSwitch.isChecked())
							convertedPosition++;
					} else {
						if(WeatherWhiskersLocationManagementFragment.this.mCheckBox.isEnabled() && WeatherWhiskersLocationManagementFragment.this.mCheckBox.isChecked())
							convertedPosition++;
					}
					mIntent.putExtra("position", convertedPosition);
					WeatherWhiskersLocationManagementFragment.this.mContext
							.sendBroadcast(mIntent);
					// The activity closes right after the broadcast, so the receiver handles
					// showing the chosen place.
					WeatherWhiskersLocationManagementFragment.this.mContext
							.finish();
				}
			});
			return convertView;
		}
	}

	/**
	 * Reverse-geocodes the fix to at most one address. The address lines and postal code are only
	 * written to the debug log.
	 */
	public void onLocationChanged(android.location.Location location) {

		double lat = location.getLatitude();
		double lon = location.getLongitude();
		if (WeatherWhiskersApplication.DEBUG) {
			Log.v(TAG, "latitude:" + lat + " ,longitude:" + lon);
		}
		Geocoder mGeocoder = new Geocoder(mContext);
		List<Address> addresses;
		try {
			// Geocoder.getFromLocation does blocking network I/O on the calling thread; an
			// IOException is printed and nothing else happens.
			addresses = mGeocoder.getFromLocation(lat, lon, 1);
			if (addresses.size() > 0) {
				Address currentAddress = addresses.get(0);
				if (WeatherWhiskersApplication.DEBUG) {
					Log.v(TAG, "currentAddress:" + currentAddress.toString());
				}
				String city = currentAddress.getAddressLine(0);
				if (WeatherWhiskersApplication.DEBUG) {
					Log.v(TAG, "city:" + city);
				}
				String country = currentAddress.getAddressLine(1);
				if (WeatherWhiskersApplication.DEBUG) {
					Log.v(TAG, "country:" + country);

				}
				String postalCode = currentAddress.getPostalCode();
				if (WeatherWhiskersApplication.DEBUG) {
					Log.v(TAG, "PostalCode:" + postalCode);
				}
				NetworkUtility.isOnline(mContext);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Provider and status callbacks are required by LocationListener but take no action here.
	 */
	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
