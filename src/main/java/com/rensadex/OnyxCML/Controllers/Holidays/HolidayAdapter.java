/*
 * Shows a list of holidays in a RecyclerView, with each row showing a holiday's description and a
 * delete button. setData replaces the list and refreshes every row. Two optional listeners receive
 * the row's holiday when the row or its delete button is tapped. Listeners should be set before
 * rows are bound, because onBindViewHolder attaches click handlers only when the listener is
 * non-null at bind time.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendara.Connect.R;
import com.rensadex.OnyxCML.Models.UTHoliday;

import java.util.ArrayList;

public class HolidayAdapter extends RecyclerView.Adapter<HolidayAdapter.ViewHolder>{

    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private ArrayList<UTHoliday> mData = new ArrayList<>();
    private OnItemClickListener mHolidayListener = null;
    private OnItemClickListener mDeleteListener = null;

    public void setData(ArrayList<UTHoliday> data) {
        // The caller's list is kept by reference, so later changes to it show only after another
        // notify call.
        this.mData = data;
        this.notifyDataSetChanged();
    }

    public void setOnHolidayClickListener(OnItemClickListener listener) {
        mHolidayListener = listener;
    }

    public void setOnHolidayDeleteClickListener(OnItemClickListener listener) {
        mDeleteListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_delete, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(mData.get(position).getDescription());
        // Captured as final, so the click handlers report the holiday bound here even after the
        // row is recycled for another position.
        final UTHoliday holiday = mData.get(position);

        if (mHolidayListener != null) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHolidayListener.onItemClick(holiday);
                }
            });
        }

        if (mDeleteListener != null) {
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteListener.onItemClick(holiday);
                }
            });
        }

        enableHolidaySelectionAndDeletion(holder);
    }

    public void enableHolidaySelectionAndDeletion(ViewHolder holder) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View container;
        public TextView text;
        public ImageButton delete;

        public ViewHolder(View v) {
            super(v);
            // The whole row view is the row-tap target; the delete button handles taps on itself
            // separately.
            container = v;
            text = (TextView) v.findViewById(R.id.item_text);
            delete = (ImageButton) v.findViewById(R.id.item_delete);
        }
    }

    /**
     * Shared callback type for both row taps and delete taps; each receives the holiday of the
     * tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(UTHoliday item);
    }
}
