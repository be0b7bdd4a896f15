/*
 * Builds each pager page from the tag at its position, so the array's order must match the radio
 * buttons for the pager and the tab bar to stay in step.
 */
package com.galbenex.frame.navi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The news tabs' pages, in the order of their radio buttons.
 */
public class BtmNaviSwitchAdapter extends FragmentPagerAdapter {
	private final String[] tags = { "焦点", "观点", "延伸" };

	public BtmNaviSwitchAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public Fragment getItem(int position) {
		return NewsListFragment.newInstance(tags[position]);
	}
	@Override
	public int getCount() {
		return tags.length;
	}
}
