/*
 * Keeps every purchasable pack in one shared static list, parsed from a JSON array stored under
 * "packs" in the "config_pack_file" preferences, and tracks which packs the user has switched on.
 * updatePackList rebuilds that list, marks each pack purchased from a default-preference flag
 * keyed by its SKU, and broadcasts that packs changed; the static block runs it once when the
 * class first loads. Each pack also holds its preview assets and a round-robin position into them.
 * Switching a pack on or off updates currentPacksSet and currentPacks together, saves the set as
 * "current_packs" in the default preferences, and starts an UpdatePackTask that reloads conditions
 * behind a progress dialog.
 */
package com.elrovan.weatherwhiskers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packs {
	
	// pack is public because we would like to access this from other activities
	// simply call Packs.getAllPacks() to get all the packs that were loaded from this file.
	public static final ArrayList<Packs> packsList = new ArrayList<Packs>();
	
	// initialization of variables for each Item
	private String packPrice;
	private String packTitle;
	private String packTitleLol;
	private String packSku;
	private String packImageLandscape;
	private String packImagePortrait;
	private boolean packPurchased;
	/**
	 * Set true by UpdatePackTask and read through getNeedToUpdatePack.
	 */
	private static boolean updatePack = false;
	/**
	 * Titles of the switched-on packs, saved as "current_packs"; currentPacks below holds the same
	 * titles as a list for isInCurrentPacks.
	 */
	public static Set<String> currentPacksSet = new HashSet<String>();
	/**
	 * Set true after each successful parse in updatePackList.
	 */
	public static boolean newUpdate = false;
	public static ArrayList<String> currentPacks = new ArrayList<String>();
	
	private ArrayList<PurchaseAsset> assetsList;
	/**
	 * Next asset position handed out by getIndex, seeded at random by setIndex.
	 */
	private int index;
	private Random rand = new Random();
	/**
	 * Set by addToCurrentPacks and removedFromCurrentPacks before they start an UpdatePackTask,
	 * which needs it for its dialog and broadcasts.
	 */
	private Context mContext;
	
	// constructor
	public Packs(){
		
	}
	
	/**
	 * Loads the pack list the first time the class is used and
	 * broadcasts that the configuration was updated.
	 */
	static {
		
		// Only a successful parse sends the configuration-updated broadcast; missing, empty or
		// malformed pack data sends nothing.
		if(updatePackList()){
			
			if(WeatherWhiskersApplication.DEBUG) Log.v("WeatherWhiskersCondition","sending broadcast for config file updated.");
			Intent mIntent = new Intent(Constants.INTENT_ACTION_CONFIGURATION_UPDATED);
        	WeatherWhiskersApplication.getAppInstance().sendBroadcast(mIntent);
		}
	}
		
	public String getPackImagePortrait() {
		return packImagePortrait;
	}

	public void setPackImagePortrait(String packImagePortrait) {
		this.packImagePortrait = packImagePortrait;
	}
	
	public String getPackImageLandscape() {
		return packImageLandscape;
	}

	public void setPackImageLandscape(String packImageLandscape) {
		this.packImageLandscape = packImageLandscape;
	}
	
	public String getPackTitle() {
		return packTitle;
	}

	public void setPackTitle(String packTitle) {
		this.packTitle = packTitle;
	}
	
	public String getPackTitleLol() {
		return packTitleLol;
	}

	public void setPackTitleLol(String packTitleLol) {
		this.packTitleLol = packTitleLol;
	}
	
	public String getPackPrice() {
		return packPrice;
	}

	public void setPackPrice(String packPrice) {
		this.packPrice = packPrice;
	}
	
	public String getPackSku() {
		return packSku;
	}

	public void setPackSku(String packSku) {
		this.packSku = packSku;
	}
	
	public boolean getPackPurchased() {
		return packPurchased;
	}

	public void setPackPurchased(boolean packPurchased) {
		this.packPurchased = packPurchased;
	}
	
	/**
	 * Update pack list information from the file for purchase packs.
	 * This will parse each individual pack for its values.
	 * packSku
	 * packTitle 
	 * packTitleLol 
	 * packPrice
	 * packImagePortrait
	 * packImageLandscape
	 * assets
	 * 
	 */
	public static boolean updatePackList() {
		
		SharedPreferences mPrefsPurchased = PreferenceManager.getDefaultSharedPreferences(WeatherWhiskersApplication.getAppInstance());
        SharedPreferences mPrefs = WeatherWhiskersApplication.getAppInstance().getSharedPreferences("config_pack_file", Context.MODE_PRIVATE);
		// With no stored "packs" key, or a null or empty value, the method returns false and
		// leaves packsList untouched.
		if (!mPrefs.contains("packs")) {
			return false;
		} else {
			String packs = mPrefs.getString("packs", null);
			if (packs != null && !packs.equals("")) {
				try {
					JSONArray packsArray = new JSONArray(packs);
					if(WeatherWhiskersApplication.DEBUG) Log.v("WeatherWhiskersPack","packs map updating...");					
					
					// The list is cleared and refilled under its own lock, so code that also locks
					// on packsList never sees it half-built; a JSONException on any entry still
					// leaves it holding only the packs parsed before that entry.
					synchronized(packsList) {
						packsList.clear();
						
						for (int i = 0; i < packsArray.length(); i++) {
							//create pack model object
							Packs mPack = new Packs();
							JSONObject packObj = packsArray.getJSONObject(i);
							
							//insert data into pack object
							mPack.setPackImagePortrait(packObj.getString("packImagePortrait"));
							mPack.setPackImageLandscape(packObj.getString("packImageLandscape"));
							mPack.setPackTitle(packObj.getString("packTitle"));
							mPack.setPackTitleLol(packObj.getString("packTitleLol"));
							mPack.setPackPrice(packObj.getString("packPrice"));
							mPack.setPackSku(packObj.getString("packSku"));
                            // Purchase state is read from the default preferences with the SKU as
                            // the key, defaulting to false when nothing is recorded.
                            boolean packIsPurchased = mPrefsPurchased.getBoolean(packObj.getString("packSku"), false);
                            mPack.setPackPurchased(packIsPurchased);

							//create pack assets arrayList
							ArrayList<PurchaseAsset> mAssetsList = new ArrayList<PurchaseAsset>();
							
							//insert data into asset arrayList
							JSONArray assetsArray = packObj.getJSONArray("previewImages");
							// Every pack needs a "previewImages" array; each of its entries
							// becomes one PurchaseAsset, in order.
							for (int j = 0; j < assetsArray.length(); j++) {
								PurchaseAsset mAsset = new PurchaseAsset();
								JSONObject assetObj = assetsArray.getJSONObject(j);
								mAsset.setPreviewImage(assetObj.getString("previewImage"));
								mAsset.setPreviewImageName(assetObj.getString("previewName"));
								mAssetsList.add(mAsset);
							}
							
							//add asset arrayList to pack
							mPack.setAssetsList(mAssetsList);
							
							//add pack to packs map
							packsList.add(mPack);
						}
						if(WeatherWhiskersApplication.DEBUG) Log.v("WeatherWhiskersCondition","packs map get updated");
					}
					
					Log.e("Test", "PackUpdateTracker 5 Update Flag");
					// The flag and the update broadcast happen only after every entry parsed.
					newUpdate = true;
					WeatherWhiskersApplication.getAppInstance().sendBroadcast(new Intent(Constants.INTENT_ACTION_UPDATE_PACKS));
					
					return true;
					
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
	}
	
	public static ArrayList<Packs> getAllPacks() {
		return packsList;
	}
	
	public static int getPackSize() {
		return packsList.size();
	}

	public ArrayList<PurchaseAsset> getAssetsList() {
		return assetsList;
	}

	public void setAssetsList(ArrayList<PurchaseAsset> assetsList) {
		this.assetsList = assetsList;
		// Resetting the round-robin start here means assetsList must be set before getIndex is
		// used.
		setIndex();
	}
	
	public PurchaseAsset getAsset() {
		// Picks uniformly at random; on an empty list Random.nextInt(0) throws
		// IllegalArgumentException.
		int index = rand.nextInt(assetsList.size());
		return assetsList.get(index);
	}
	
	/**
	 * Starts round-robin at a random asset; an empty list starts at 0.
	 */
	public void setIndex() {
		index = assetsList.isEmpty() ? 0 : rand.nextInt(assetsList.size());
	}
	
	public int getIndex() {
		// Returns the current position, then advances it, wrapping to 0 past the end. With three
		// assets and a start of 2, calls return 2, 0, 1, 2.
		if (index >= assetsList.size()) {
			index = 0;
		}
		return index++;
	}
	
	public PurchaseAsset getAssetByIndex(int index) {
		return assetsList.get(index);
	}
	
	public static Packs getPackByIndex(int index) {
		Packs pack = packsList.get(index);
		return pack;
	}
	
	public static Packs getPackBySku(String pack_sku){
		//get all packs from the purchase packs file
		ArrayList<Packs> mCatPacks = Packs.getAllPacks();
		
		int foundPackIndex = -1;
		Packs pack = null;
		for (int packCount = 0; packCount < mCatPacks.size(); packCount++){
			// The loop runs on after a match, so the last pack with this SKU wins; null is
			// returned when none matches.
			if(pack_sku.equals(mCatPacks.get(packCount).getPackSku())){
				foundPackIndex = packCount;
			}
		}
		
		if(foundPackIndex != -1){
			pack = mCatPacks.get(foundPackIndex);
		}	
		
		return pack;
	}
	
	public void addToCurrentPacks(Context context) {
		
		mContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor mEditor = prefs.edit();
		
		// The set ignores a duplicate title by itself, while the list is checked explicitly to
		// stay free of duplicates.
		currentPacksSet.add(getPackTitle());
		mEditor.putStringSet("current_packs", currentPacksSet).commit();
		
		if(!currentPacks.contains(getPackTitle())){
			currentPacks.add(getPackTitle());
		}
		
		// The task shows packTitleLol, not packTitle, in its dialog.
		AndroidUtils.executeAsyncTask(new UpdatePackTask(getPackTitleLol(), true));
	}
	
	// Builds the current packs string set from the current_pack preference.
	public static void firstLoadCurrentPacks(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor mEditor = prefs.edit();
		
		// Falls back to "Original" when no "current_pack" is stored.
		String startPack = prefs.getString("current_pack", "Original");
		currentPacksSet.add(startPack);
		mEditor.putStringSet("current_packs", currentPacksSet);
		
		// currentPacks contains all packs turned on.
		for (String pack : currentPacksSet) {
			// Appends each set entry without checking what currentPacks already holds.
			currentPacks.add(pack);
		}
		
		mEditor.commit();
	}
	
	// Loads the current packs from the stored current_packs string set.
	public static void loadPacks(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		currentPacksSet.add("Original");
		currentPacksSet = prefs.getStringSet("current_packs", null);
		if(currentPacksSet != null){
			// A copy: the stored instance must not be changed, or later switches are not saved.
			currentPacksSet = new HashSet<String>(currentPacksSet);
			// currentPacks contains all packs turned on.
			for (String pack : currentPacksSet) {
				currentPacks.add(pack);
			}
		}		
	}
	
	public boolean isInCurrentPacks() {
		return currentPacks.contains(packTitle);
	}
	
	public boolean removedFromCurrentPacks(Context context) {
		
		mContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor mEditor = prefs.edit();
    	boolean removed = false;
    	
    	// Removes only when the title is on and at least two packs are on, so the last pack can
    	// never be switched off: with just {"Original"}, nothing is removed, no task starts and
    	// false is returned.
    	if(currentPacksSet.contains(getPackTitle()) && currentPacksSet.size() > 1){
    		currentPacksSet.remove(getPackTitle());
    		currentPacks.remove(getPackTitle());
    		removed = true;
    		AndroidUtils.executeAsyncTask(new UpdatePackTask(getPackTitleLol(), false));
    	}  	
    	
    	// The set is saved whether or not anything was removed.
    	mEditor.putStringSet("current_packs", currentPacksSet).commit();    	
    	return removed;
	}
	
	public static boolean getNeedToUpdatePack(){
		return updatePack;
	}
	
	public static void setNeedToUpdatePack(boolean update){
		updatePack = update;
	}
	
	/**
	 * Reloads conditions after a pack is switched, showing a progress dialog on mContext until it
	 * ends.
	 */
	public class UpdatePackTask extends AsyncTask<Void, String, String> {
		ProgressDialog dialog;
		String packName;
		boolean turnPackOn;
				
		public UpdatePackTask(String packName, boolean turnOn){
			this.packName = packName;
			turnPackOn = turnOn;
			
		}
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			Log.e("Packs" ,"GetData inside of UpdatePackTask onPreExecute");
	        String loading = (turnPackOn) ? "Loading " : "turning off ";
	        // An indeterminate dialog titled, for a packName of X, "Loading X Kittehs" when
	        // turning on or "turning off X Kittehs" otherwise.
	        dialog = ProgressDialog.show(mContext, loading + packName + " Kittehs", "Plz w8...", true);
	        dialog.show();
	    }

		@Override
		protected String doInBackground(Void... params) {
			Log.e("Packs" ,"GetData inside of UpdatePackTask doInBackground start");
			new AsyncTaskGetConfigUrl().execute();
			// Conditions are rebuilt and the update flag set before the packs-updated broadcast,
			// so receivers of it see both.
			Condition.updateConditionList();
			setNeedToUpdatePack(true);
			Log.e("Packs" ,"GetData inside of UpdatePackTask onPostExecute");
			Intent mIntent = new Intent(Constants.INTENT_ACTION_UPDATE_PACKS);
			mContext.sendBroadcast(mIntent);
			try {
				// The four-second sleep holds the dialog open at least that long before
				// onPostExecute dismisses it.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e("Packs" ,"GetData inside of UpdatePackTask doInBackground finish");
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread: asks for a data refresh, dismisses the dialog, then asks for
			// the preview to close.
			Intent i = new Intent(Constants.INTENT_ACTION_REFRESH_DATA);
			mContext.sendBroadcast(i);
		    dialog.dismiss();
		    Intent showFirstLocation = new Intent(Constants.INTENT_ACTION_CLOSE_PREVIEW);
        	mContext.sendBroadcast(showFirstLocation);
		}
	}
}
