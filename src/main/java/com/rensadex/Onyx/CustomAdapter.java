package com.rensadex.Onyx;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List adapter over an ArrayList of items. Subclasses only draw the rows (getView). The context
 * is held weakly, so getContext() returns null once it is gone.
 */
public abstract class CustomAdapter<T> extends BaseAdapter {

    private final WeakReference<Context> mContext;
    private final LayoutInflater mInflater;
    private ArrayList<T> mData = new ArrayList<>();
    private Comparator<T> mComparator;
    private int mSelected = -1;

    public CustomAdapter(Context context) {
        mContext = new WeakReference<>(context);
        mInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext.get();
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Shows the given list. When a comparator is set the list is sorted in place, so the caller's
     * list and the rows keep the same order; otherwise the order is kept.
     */
    public void setData(ArrayList<T> data) {
        mData = data != null ? data : new ArrayList<T>();
        if (mComparator != null) {
            Collections.sort(mData, mComparator);
        }
        notifyDataSetChanged();
    }

    /**
     * Sort order applied by the next setData.
     */
    public void setComparator(Comparator<T> comparator) {
        mComparator = comparator;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The highlighted row, or -1 when no row has been chosen.
     */
    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }
}
