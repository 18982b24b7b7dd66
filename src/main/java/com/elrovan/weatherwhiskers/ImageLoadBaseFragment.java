package com.elrovan.weatherwhiskers;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base fragment that gives subclasses the shared ImageLoader singleton and a list view field for
 * them to assign.
 */
public abstract class ImageLoadBaseFragment extends Fragment {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected AbsListView listView;

}
