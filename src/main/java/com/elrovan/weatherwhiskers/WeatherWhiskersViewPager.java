package com.elrovan.weatherwhiskers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's pager of weather pages; swiping between pages can be switched off while a
 * page's own horizontal list is being dragged.
 */
public class WeatherWhiskersViewPager extends ViewPager {

	private boolean scrollEnabled = true;

	public WeatherWhiskersViewPager(Context context) {
		super(context);
	}

	public WeatherWhiskersViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void disableScroll() {
		scrollEnabled = false;
	}

	public void enableScroll() {
		scrollEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
