/*
 * Pages over a fixed list of fragment classes as though the list had no end. The pager is told
 * there are Integer.MAX_VALUE pages, and each page index is folded back onto the list by modulo.
 * Each time a page is requested, a new fragment is created by reflection.
 */
package com.rensadex.Onyx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class InfiniteFragmentAdapter extends FragmentPagerAdapter {

	Class<?>[] mItems;

	public InfiniteFragmentAdapter(FragmentManager fm, Class<?>[] items) {
		super(fm);
		this.mItems = items;
	}

	public int getRealCount() {
		return mItems.length;
	}

	public int getRealPosition(int position) {
		return position % getRealCount();
	}

	@Override
	public Fragment getItem(int position) {
		position = getRealPosition(position);

		Fragment fragment = null;
		try {
			// Needs a public no-argument constructor; if instantiation throws, the stack trace is
			// printed and null is returned.
			fragment = (Fragment) mItems[position].newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}
}
