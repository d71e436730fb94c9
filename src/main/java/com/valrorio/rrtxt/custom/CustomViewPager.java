package com.valrorio.rrtxt.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager. setSrcollable decides whether setCurrentItem (the tab taps) scrolls
 * smoothly to the page or jumps straight to it; swiping is not affected.
 */
public class CustomViewPager extends ViewPager {

	private boolean srcollable = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSrcollable(boolean srcollable) {
		this.srcollable = srcollable;
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item, srcollable);
	}
}
