/*
 * Holds the display data for one drawer row: its title and icon, whether the icon and switch are
 * shown, the switch's on and off labels, and its thumb drawable id.
 */
package slidingmenu.model;

/**
 * The Class NavDrawerItem adds more functionality to basic drawer-list items.
 */
public class NavDrawerItem {

	/** The title. */
	private String title;

	/** The icon. */
	private int icon;

	/**
	 * These defaults stay unless the six-argument constructor supplies other labels.
	 */
	private String onText = "On";
	private String offText = "Off";
	
	private boolean isSwitcherVisible = false;
	private boolean isIconVisible = true;
	/**
	 * The drawer adapter applies this to the switch only on API 16 and above.
	 */
	private int thumbResource;

	/**
	 * Instantiates a new nav drawer item.
	 */
	public NavDrawerItem() {
	}

	/**
	 * Title-only rows hide the icon; the switch stays hidden as well.
	 */
	public NavDrawerItem(String title) {
		this.title = title;
		this.isIconVisible = false;
	}

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;

	}

	/**
	 * Switch rows keep the icon visible; the visibility flags have no setters, so they are fixed
	 * at construction.
	 */
	public NavDrawerItem(String title, int icon, boolean isSwitcherVisible,
			String onText, String offText, int thumRes) {
		this.title = title;
		this.icon = icon;
		this.isSwitcherVisible = isSwitcherVisible;
		this.onText = onText;
		this.offText = offText;
		this.thumbResource = thumRes;
	}

	public String getTitle() {
		return this.title;
	}

	public int getIcon() {
		return this.icon;
	}

	public String getOnText() {
		return this.onText;
	}

	public String getOffText() {
		return this.offText;
	}

	public boolean getSwitcherVisibility() {
		return this.isSwitcherVisible;
	}

	public boolean getIconVisibility() {
		return this.isIconVisible;
	}

	public int getThumbResource() {
		return this.thumbResource;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setThumbResource(int res) {
		this.thumbResource = res;
	}
}
