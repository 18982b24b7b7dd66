/*
 * Shows the cat packs as a list where each row has a portrait image and a button whose label and
 * color depend on whether the pack is active, purchased or the free "Original" one. onCreateView
 * loads the packs, builds a parallel array of image URLs, attaches an ItemAdapter and registers
 * two receivers, which onDestroy unregisters. Tapping an image opens CatPackPreviewActivity with
 * the pack's details as extras; tapping the button deactivates, activates or starts buying the
 * pack through the PurchaseObserver taken from the main activity. The update receiver reloads
 * packs and rebuilds the adapter, while the auto-open receiver opens the preview for a deep-linked
 * pack index and then clears that index to -1.
 */
package com.elrovan.weatherwhiskers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CatPackFragment extends ImageLoadBaseFragment {

    private final static String TAG = "CatPackFragment";
    /**
     * Set to the hosting activity in onCreateView; the click handlers, receivers and the purchase
     * flow cast or use it, so it must be set before any of them run.
     */
    private static Context mContext;
    public static SharedPreferences mPrefs;
    public static String globalCurrentPack = "Original";
    /**
     * Written as the tapped row plus one just before a purchase is launched, so row 0 is stored as
     * 1.
     */
    public static int packPosition = 0;
    /**
     * Created in onCreateView; the static setCurrentPack logs through it, so onCreateView must
     * have run before that method is called.
     */
    static TestLog testLog;
    /**
     * Holds the asset list of the last pack whose preview was opened, filled just before the
     * preview activity starts.
     */
    public static ArrayList<PurchaseAsset> mPurchaseAssets;
    /**
     * Holds the pack whose purchase flow was most recently launched.
     */
    public static Packs packPurchasing;
    private UnifiedLog unifiedLog;
    View mView;
    /**
     * Parallel to mCatPacks by index: imageUrls[i] is the portrait image of pack i.
     */
    String[] imageUrls;
    private ArrayList<Packs> mCatPacks;

    DisplayImageOptions options;
    private PurchaseObserver purchaseObserver;

    /**
     * Copied into WeatherWhiskersApplication.purchaseLevel just before each purchase flow is
     * launched.
     */
    protected final String purchaseLevel = "first-level";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        testLog = new TestLog("CatPackFragment");
        mContext = getActivity();
        // Loaded only after mContext is set, because it reads preferences from that context.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        unifiedLog = new UnifiedLog(((WeatherWhiskersApplication)mContext.getApplicationContext()).getUnifiedLog());
        // Both the adapter's purchase clicks and onActivityResult go through this shared observer
        // and its helper.
        purchaseObserver = WeatherWhiskersMainActivity.mPurchaseObserver;
        mView = inflater.inflate(R.layout.cat_packs_list, container, false);

        mCatPacks = Packs.getAllPacks();
        imageUrls = new String[mCatPacks.size()];
        testLog.Log("deep link inside of CatPackFragment OnCreateView");

        // Fills one URL per pack, so with three packs imageUrls[0..2] match mCatPacks[0..2].
        for(int packCount = 0; packCount < mCatPacks.size(); packCount ++){
            imageUrls[packCount] = mCatPacks.get(packCount).getPackImagePortrait();
        }

        // Rows show a still cat image while loading and separate drawables for an empty URI or a
        // failed load, with results cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cat_gif_still_featured_image) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        listView = (ListView)mView.findViewById(android.R.id.list);
        listView.setAdapter(new ItemAdapter(purchaseObserver, mCatPacks));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // The receivers are registered before the deep-link broadcast below is sent, so
        // mAutoOpenPreview is already listening when it fires.
        IntentFilter mUpdatePacksIntentFilter = new IntentFilter();
        mUpdatePacksIntentFilter.addAction(Constants.INTENT_ACTION_UPDATE_PACKS);
        IntentFilter mAutoOpenIntentFilter = new IntentFilter();
        mAutoOpenIntentFilter.addAction(Constants.INTENT_ACTION_AUTO_OPEN_PREVIEW);
        getActivity().registerReceiver(mUpdatePacksReceiver, mUpdatePacksIntentFilter);
        getActivity().registerReceiver(mAutoOpenPreview, mAutoOpenIntentFilter);

        // A broadcast is sent only for a valid index: with five packs a deepLinkID of 4 opens a
        // preview, while 5 or -1 does not.
        if(WeatherWhiskersMainActivity.deepLinkID != -1 && Packs.getPackSize() > WeatherWhiskersMainActivity.deepLinkID){
            Intent openCatPreview = new Intent(Constants.INTENT_ACTION_AUTO_OPEN_PREVIEW);
            getActivity().sendBroadcast(openCatPreview);
        }
        return mView;
    }

    @Override
    public void onDestroy(){
        // Unregisters the same two receivers registered in onCreateView; each register must stay
        // paired with an unregister here.
        super.onDestroy();
        getActivity().unregisterReceiver(mUpdatePacksReceiver);
        getActivity().unregisterReceiver(mAutoOpenPreview);
    }

    /**
     * Binds pack rows from the list handed to its constructor; a fresh adapter is built each time
     * the pack list is reloaded.
     */
    class ItemAdapter extends BaseAdapter {
        PurchaseObserver mPurchaseObserver;
        ArrayList<Packs> mCatPacks;
        SharedPreferences mPrefs;
        String currentPack;

        ItemAdapter (PurchaseObserver purchaseObserver, ArrayList<Packs> catPacks){
            this.mPurchaseObserver = purchaseObserver;
            mCatPacks = catPacks;
        }

        /**
         * One listener per adapter, but its record of shown URIs is static, so a fade-in happens
         * once per image URI for the whole process.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            // Count comes from imageUrls, rebuilt with mCatPacks by the refresh receiver.
            return imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            // Both item and id are just the row position; click handlers read the pack from
            // mCatPacks instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The pack comes from the adapter's own list, while the image URL below comes from the
            // fragment's imageUrls at the same index.
            final Packs pack = mCatPacks.get(position);
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder saved as the view's tag, skipping repeated
            // findViewById calls.
            if (convertView == null) { // if it's not recycled, get new view from the XML layout
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cat_packs_list_items, parent, false);
                holder = new ViewHolder();

                holder.btn = (FButton)convertView.findViewById(R.id.btnPurchase);
                holder.image = (ImageView) convertView.findViewById(R.id.packImage);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This placeholder text is replaced by the styled label set further down.
            holder.btn.setText("Item " + (position + 1));
            holder.btn.setTypeface(Typefaces.tf_archivo_narrow_regular);
            int buttonColor;
            String kittehs = "";
            String price = "";
            String toDo = "";
            String packNameLol = "";
            String buy = "";
            String symbol = "";
            // Refreshed on every bind; the purchase click handler writes the funnel id through it.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Purchased packs and "Original" show the kittehs suffix; any other pack gets the plus
            // symbol, "  Buy ", its lol title and a " - <price> USD" part.
            if(pack.getPackPurchased() && !pack.getPackTitle().equals("Original")){
                kittehs = " " + getActivity().getResources().getString(R.string.kittehs);

            }
            else if(pack.getPackTitle().equals("Original")){
                kittehs = " " + getActivity().getResources().getString(R.string.kittehs);
            }
            else{
                price = " - " + pack.getPackPrice() + " USD";
                symbol = getActivity().getResources().getString(R.string.plus_font);
                buy = "  Buy ";
                packNameLol = pack.getPackTitleLol();
            }
            // An active pack overrides this with the x symbol and "Tap 2 turn off ", clearing
            // kittehs and price; an active purchased pack therefore reads just "Tap 2 turn off "
            // because its lol title was never set.
            if(Packs.currentPacks.contains(pack.getPackTitle())){
                symbol = getActivity().getResources().getString(R.string.x_font) + "  ";
                toDo = "Tap 2 turn off ";
                kittehs = price = "";
                buttonColor = getResources().getColor(R.color.color_currentpack);
            }
            else{
                // Inactive packs that are owned or free read "Unleash <lol title> <kittehs>" on
                // the purchased-not-using color; unowned ones read "  Buy <lol title> - <price>
                // USD" on the not-purchased color.
                if(pack.getPackPurchased() || pack.getPackTitle().equals("Original")){
                    toDo = "Unleash ";
                    buttonColor = getResources().getColor(R.color.purchased_not_using);
                }
                else{
                    buttonColor = getResources().getColor(R.color.color_not_purchased);
                }
                packNameLol = pack.getPackTitleLol();
            }
            String btnText = toDo + buy + packNameLol + price + kittehs;

            // The symbol is drawn in the weather-symbols font and the rest of the label in Archivo
            // Narrow.
            Spannable spannable = Utility.createMultiTypeString(Typefaces.tf_weather_symbols, Typefaces.tf_archivo_narrow_regular, symbol, btnText);
            holder.btn.setText(spannable);
            holder.btn.setButtonColor(buttonColor);
            // 192 of 255 leaves the button background about three quarters opaque.
            holder.btn.getBackground().setAlpha(192);
            holder.btn.setTextColor(Color.WHITE);

            imageLoader.displayImage(imageUrls[position], holder.image, options, animateFirstListener);

            // The click handlers capture this row's pack and position, so each rebind replaces
            // them with the current row's values.
            holder.image.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent myIntent = new Intent(mContext, CatPackPreviewActivity.class);
                    myIntent.putExtra("passedPackSku", pack.getPackSku());
                    myIntent.putExtra("passedPackName", pack.getPackTitle());
                    myIntent.putExtra("passedPackNameLol", pack.getPackTitleLol());
                    myIntent.putExtra("passedPackPrice", pack.getPackPrice());
                    myIntent.putExtra("passedPackPurchased", pack.getPackPurchased());
                    myIntent.putExtra("passedPackIndex", position);
                    // The asset list is stored in the static field before the preview activity is
                    // started.
                    mPurchaseAssets = pack.getAssetsList();
                    mContext.startActivity(myIntent);
                    Map<String, String> myParam = new HashMap<String, String>();
                    myParam.put("label", "pack " + pack.getPackTitle());
                    myParam.put("type", "open-preview-page");
                    unifiedLog.logEvent(getActivity(), "UIControl", myParam);
                }
            });

            holder.btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Three cases: an active pack is deactivated, an unowned non-Original pack
                    // starts a purchase, and any other pack is activated.
                    if(pack.isInCurrentPacks()){
                        // A false result means the pack was not removed; the toast explains that
                        // at least one pack has to stay selected, and nothing is logged.
                        if(pack.removedFromCurrentPacks(getActivity())){
                            Map<String, String> myParam = new HashMap<>();
                            myParam.put("label", "pack " + pack.getPackTitle());
                            myParam.put("type", "deactivate-pack");
                            unifiedLog.logEvent(getActivity(), "UIControl", myParam);
                        }
                        else{
                            Toast oops = Toast.makeText(mContext, "Oops! U must have at least 1 pack selected!", Toast.LENGTH_SHORT);
                            oops.show();
                        }
                    }
                    else{
                        if(!pack.getPackPurchased() && !pack.getPackTitle().equals("Original")){
                            Map<String, String> myParam = new HashMap<>();
                            Map<String, String> myPurchaseParam = new HashMap<>();
                            myParam.put("label", "pack " + pack.getPackTitle());
                            myParam.put("type", "purchase-pack-first-flow");
                            unifiedLog.logEvent(getActivity(), "UIControl", myParam);
                            // A new funnel id is made for every purchase click and committed
                            // synchronously to preferences, so it is stored before the flow
                            // launches and every PurchaseStep event of this attempt carries it.
                            String funnelId = UUID.randomUUID().toString();
                            testLog.Log("funnelId = " + funnelId);
                            mPrefs.edit().putString("purchase_funnel_id", funnelId).commit();
                            myPurchaseParam.put("funnelId", funnelId);
                            myPurchaseParam.put("funnelStep", "ClickToPurchase");
                            myPurchaseParam.put("clearingHouse", "Google");
                            myPurchaseParam.put("currency", "dollar");
                            // Drops the first character of the price text before logging it as the
                            // amount.
                            myPurchaseParam.put("amount", pack.getPackPrice().substring(1));
                            myPurchaseParam.put("anxai", pack.getPackSku());
                            myPurchaseParam.put("assetName", "pack." + pack.getPackTitle());
                            unifiedLog.logEvent(getActivity(), "PurchaseStep", myPurchaseParam);
                            String payload = "";

                            // With no helper the click ends here, after ClickToPurchase has
                            // already been logged.
                            if (mPurchaseObserver.mHelper == null) return;
                            if(mPurchaseObserver.mPurchaseFinishedListener != null && mContext != null){
                                try{
                                    // The pack, its one-based row and the purchase level are
                                    // stored in static fields before the flow is launched.
                                    packPurchasing = pack;
                                    packPosition = position + 1;
                                    WeatherWhiskersApplication.purchaseLevel = purchaseLevel;
                                    // The cast requires the fragment to be hosted by
                                    // WeatherWhiskersMainActivity; OpenPurchaseDialog is logged
                                    // only when this call returns without throwing.
                                    mPurchaseObserver.mHelper.launchPurchaseFlow((WeatherWhiskersMainActivity) mContext, pack.getPackSku(), 20130829, mPurchaseObserver.mPurchaseFinishedListener, payload);
                                    myPurchaseParam.put("funnelStep", "OpenPurchaseDialog");
                                    unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
                                }
                                catch(IllegalStateException e){
                                    // An IllegalStateException from the helper is shown to the
                                    // user in a dialog with its message and logged as
                                    // PurchaseNotAvailable.
                                    AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
                                    bld.setMessage(e.getMessage());
                                    bld.setNeutralButton("OK", null);
                                    bld.create().show();
                                    myPurchaseParam.put("funnelStep", "PurchaseNotAvailable");
                                    unifiedLog.logEvent(mContext, "PurchaseStep", myPurchaseParam);
                                }
                            }


                        }
                        else{ // Not current pack, purchased or Original pack
                            testLog.Log("Null Tracker / Pack Name = " + pack.getPackTitle());
                            setCurrentPack(pack, getActivity());
                            Map<String, String> myParam = new HashMap<>();
                            myParam.put("label", "pack " + pack.getPackTitle());
                            myParam.put("type", "activate-pack");
                            unifiedLog.logEvent(getActivity(), "UIControl", myParam);
                        }
                    } // Non-current pack handler.
                }
            });

            return convertView;
        }
    }

    /**
     * Fades each image in over 500 ms the first time its URI loads with a bitmap; later loads of
     * the same URI appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by every adapter's listener.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private static class ViewHolder {
        FButton btn;
        ImageView image;
    }

    /**
     * super is reached only when a helper exists and it reports the result as not handled; with a
     * null helper neither path runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (purchaseObserver.mHelper != null && !purchaseObserver.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Activates a pack by delegating to Packs.addToCurrentPacks, logging the pack title first
     * through the static testLog.
     */
    public static void setCurrentPack(Packs pack, Context context){
        testLog.Log("Null Tracker / inside setCurrentPackPack Name = " + pack.getPackTitle());
        pack.addToCurrentPacks(context);
    }

    private BroadcastReceiver mUpdatePacksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the update action reloads the packs and rebuilds imageUrls, keeping both arrays
            // the same length.
            if (intent.getAction().equals(Constants.INTENT_ACTION_UPDATE_PACKS)) {
                testLog.Log("CatPackFragment Refresh Receiver Called");
                mCatPacks = Packs.getAllPacks();
                imageUrls = new String[mCatPacks.size()];
                for(int packCount = 0; packCount < mCatPacks.size(); packCount ++) imageUrls[packCount] = mCatPacks.get(packCount).getPackImagePortrait();
            }
            // The adapter is replaced on every broadcast, which redraws every row with the current
            // active and purchased state.
            listView.setAdapter(new ItemAdapter(purchaseObserver, mCatPacks));

            // The flag is committed before the tutorial starts, so the tutorial opens on the first
            // update broadcast only.
            if(! mPrefs.getBoolean("seenPackControlTut", false)){
                mPrefs.edit().putBoolean("seenPackControlTut", true).commit();
                final Intent myIntent = new Intent(getActivity(), TutorialActivity.class);
                myIntent.putExtra("tutorialPackConfig", 1);
                startActivity(myIntent);
            }
        }
    };

    private BroadcastReceiver mAutoOpenPreview = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            testLog.Log("deep link inside of mAutoOpenPreview 1 ");
            // Acts only while a deep-link index is pending; onCreateView already checked that the
            // index is below the pack count before broadcasting.
            if(intent.getAction().equals(Constants.INTENT_ACTION_AUTO_OPEN_PREVIEW) && WeatherWhiskersMainActivity.deepLinkID != -1){
                testLog.Log("deep link inside of mAutoOpenPreview 2");
                Packs pack = mCatPacks.get(WeatherWhiskersMainActivity.deepLinkID);
                Intent myIntent = new Intent(mContext, CatPackPreviewActivity.class);
                myIntent.putExtra("passedPackSku", pack.getPackSku());
                myIntent.putExtra("passedPackName", pack.getPackTitle());
                myIntent.putExtra("passedPackNameLol", pack.getPackTitleLol());
                myIntent.putExtra("passedPackPrice", pack.getPackPrice());
                myIntent.putExtra("passedPackPurchased", pack.getPackPurchased());
                myIntent.putExtra("passedPackIndex", WeatherWhiskersMainActivity.deepLinkID);
                mPurchaseAssets = pack.getAssetsList();
                mContext.startActivity(myIntent);
                Map<String, String> param = new HashMap<String, String>();
                param.put("label", "pack " + pack.getPackTitle());
                param.put("type", "open-preview-page-deep-link");
                unifiedLog.logEvent(getActivity(), "UIControl", param);
                // Clearing the index to -1 stops later broadcasts or fragment recreations from
                // opening the same preview again.
                WeatherWhiskersMainActivity.deepLinkID = -1;
            }
        }
    };

}
