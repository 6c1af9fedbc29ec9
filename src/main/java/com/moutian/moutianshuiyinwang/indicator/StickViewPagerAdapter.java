/*
 * Feeds the store's ViewPager from two lists kept by reference. The page count is the fragment
 * list's size, and each title comes from the class at the same index, so titles needs at least as
 * many entries as fragments.
 */
package com.moutian.moutianshuiyinwang.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.moutian.goods.GoodsClass;

import java.util.ArrayList;

/**
 * The store's pages: fragment i under the name of class i.
 */
public class StickViewPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<Fragment> fragments;
	private final ArrayList<GoodsClass> titles;

	public StickViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<GoodsClass> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// An index past the end of titles throws IndexOutOfBoundsException.
		return titles.get(position).getName();
	}
}
