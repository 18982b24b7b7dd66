package com.elrovan.weatherwhiskers;

import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base fragment activity that gives each subclass the shared ImageLoader singleton instance.
 */
public abstract class ImageLoadBaseActivity extends FragmentActivity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

}
