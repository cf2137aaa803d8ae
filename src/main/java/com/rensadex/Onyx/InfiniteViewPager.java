package com.rensadex.Onyx;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int key) {
		// Callers pass a real item index, and it is moved to the middle of the range so the user
		// can swipe far in both directions.
		super.setCurrentItem(getMedianByPosition(key));
	}

	@Override
	public void setCurrentItem(int key, boolean smoothScroll) {
		super.setCurrentItem(getMedianByPosition(key), smoothScroll);
	}

	/**
	 * Returns the first page at or after the middle whose real index equals position. With 3 items
	 * the middle, 1073741823, is item 0, so position 2 gives 1073741825. A position of
	 * getRealCount() or more is already a page index (the base pager's arrow keys pass its current
	 * page plus or minus one) and is returned as it is.
	 */
	public int getMedianByPosition(int position) {
		InfiniteFragmentAdapter adapter  = (InfiniteFragmentAdapter) getAdapter();
		if (position >= adapter.getRealCount()) return position;
		int medOffset = adapter.getCount() / 2;
		int offset    = 0;
		while ((medOffset + offset) % adapter.getRealCount() != position) {
			offset++;
		}
		return medOffset + offset;
	}
}
