package slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.elrovan.weatherwhiskers.DrawerActions;
import com.elrovan.weatherwhiskers.R;

import java.util.ArrayList;

import slidingmenu.model.NavDrawerItem;

/**
 * The Class NavDrawerListAdapter is the main foundation of the list in the
 * drawer, it's a BaseAdapter class for handling the lists events and updating
 * them accordingly from the switch buttons.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	DrawerActions drawerActions;

	/**
	 * Instantiates a new nav drawer list adapter.
	 * 
	 * @param context
	 *            the context
	 * @param navDrawerItems
	 *            the nav drawer items
	 */
	public NavDrawerListAdapter(Context context,
			ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		drawerActions = new DrawerActions(context);
	}

	@Override
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled through convertView; getItemViewType keeps each layout to its own
		// positions.
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The first six positions use the layout with an icon; later positions use the lower
			// layout.
			if (position < 6) {
				rowView = mInflater.inflate(R.layout.drawer_list_item, null);
			} else {
				rowView = mInflater.inflate(R.layout.drawer_list_item_lower,
						null);
			}
		}
		// Null for the lower layout, which has no icon.
		ImageView imgIcon = (ImageView) rowView.findViewById(R.id.icon);
		// May be null when the inflated layout has no row_switch, which the visibility check below
		// guards against.
		final Switch toggleSwitch = (Switch) rowView
				.findViewById(R.id.row_switch);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.title);

		txtTitle.setText(navDrawerItems.get(position).getTitle());
		// check whether it set visible or not
		if (navDrawerItems.get(position).getIconVisibility() && null != imgIcon) {
			imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
		}

		if (navDrawerItems.get(position).getSwitcherVisibility()
				&& null != toggleSwitch) {
			// setThumbResource needs API 16 (Jelly Bean); older devices keep the default thumb.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				toggleSwitch.setThumbResource(navDrawerItems.get(position)
						.getThumbResource());
			}
			toggleSwitch.setTextOn(navDrawerItems.get(position).getOnText());
			toggleSwitch.setTextOff(navDrawerItems.get(position).getOffText());
			toggleSwitch.setVisibility(View.VISIBLE);
			// A recycled switch still has the previous row's listener, which setChecked would fire.
			toggleSwitch.setOnCheckedChangeListener(null);
			// The degrees, notifications and status temp rows are bound to stored settings; other
			// switch rows keep whatever checked state the view already had.
			if (position == DrawerActions.DEGREEZ) {
				toggleSwitch.setChecked(drawerActions.getUnit());
			} else if (position == DrawerActions.NOTIFICATIONZ) {
				toggleSwitch.setChecked(drawerActions.getPush());
			} else if (position == DrawerActions.STATUS_TEMP) {
				toggleSwitch.setChecked(drawerActions.getStatusTemp());
			}

			// A new listener replaces the previous one, so a recycled switch reports the current
			// row's position.
			toggleSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							drawerActions.switcherChangedState(position,
									isChecked, toggleSwitch);
						}
					});
		} else if (null != toggleSwitch) {
			toggleSwitch.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < 6 ? 0 : 1;
	}

}
