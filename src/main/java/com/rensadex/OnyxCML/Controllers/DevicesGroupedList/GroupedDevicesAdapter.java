/*
 * Feeds an expandable list in which each group row shows a device group's name and device count,
 * and each child row shows one device's product name with a green or red wireless icon. Group and
 * child rows share one inflated layout and ViewHolder, and each binder toggles which subviews are
 * visible. setData replaces the whole list and setSelected records one child position to draw as
 * selected; both trigger a redraw.
 */
package com.rensadex.OnyxCML.Controllers.DevicesGroupedList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaGroup;
import com.mitenia.aylasdk.AylaGroupDevice;
import com.zendara.Connect.R;

import java.util.ArrayList;

public class GroupedDevicesAdapter extends BaseExpandableListAdapter {
    /**
     * Starts empty so every count is zero before setData; setData keeps the caller's list rather
     * than copying it.
     */
    ArrayList<AylaGroup> mData = new ArrayList<>();
    Context mContext;

    /**
     * Both start at 0, so until setSelected is called the first child of the first group is drawn
     * as selected.
     */
    private int mSelectedGroup;
    private int mSelectedItem;

    public GroupedDevicesAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<AylaGroup> data) {
        mData = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public AylaGroup getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which fits with hasStableIds returning false.
        return 0;
    }

    /**
     * Inflates the shared row layout and caches its subviews only when no recycled view is given;
     * callers set every subview's visibility because a recycled view may come from either row
     * type.
     */
    private View getView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_devices_grouped, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
            vh.deviceArrow = (ImageView) convertView.findViewById(R.id.item_arrow);
            vh.deviceConnectivity = (ImageView) convertView.findViewById(R.id.item_connectivity);
            vh.name = (TextView) convertView.findViewById(R.id.item_text);
            vh.deviceCount = (TextView) convertView.findViewById(R.id.device_count);

            convertView.setTag(vh);
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = getView(convertView, parent);
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.deviceCount.setVisibility(View.VISIBLE);
        vh.groupArrow.setVisibility(View.VISIBLE);
        vh.deviceArrow.setVisibility(View.GONE);
        vh.deviceConnectivity.setVisibility(View.GONE);
        vh.name.setText(getGroup(groupPosition).name);
        vh.deviceCount.setText(mContext.getString(R.string.group_count, getGroup(groupPosition).device_count));

        // The arrow is turned 180 degrees while the group is expanded.
        vh.groupArrow.setRotation(isExpanded ? 180.0f : 0.0f);

        int backgroundColor = ContextCompat.getColor(mContext, R.color.cml_group_color);
        view.setBackgroundColor(backgroundColor);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes from the group's device_count field, so getChild relies on the devices
        // list holding at least that many entries.
        return mData.get(groupPosition).device_count;
    }

    @Override
    public AylaGroupDevice getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).devices.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = getView(convertView, parent);
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.deviceCount.setVisibility(View.GONE);
        vh.groupArrow.setVisibility(View.GONE);
        vh.deviceConnectivity.setVisibility(View.VISIBLE);
        vh.deviceArrow.setVisibility(View.VISIBLE);
        vh.name.setText(getChild(groupPosition, childPosition).product_name);
        // Green only when connection_status equals the Online status string; any other value shows
        // red.
        vh.deviceConnectivity.setImageDrawable(ContextCompat.getDrawable(mContext, getChild(groupPosition, childPosition).connection_status.equals(AylaDevice.ConnectionStatus.Online.getStringValue()) ? com.rensadex.Onyx.R.drawable.wireless_icon_green : com.rensadex.Onyx.R.drawable.wireless_icon_red));

        // Is this view in the highlighted state?
        int[] state;
        // The state is set on every bind, empty for unselected rows, so a recycled view never
        // keeps a stale highlight.
        if (groupPosition == mSelectedGroup && childPosition == mSelectedItem) {
            state = new int[]{android.R.attr.state_selected};
        } else {
            state = new int[]{};
        }
        view.getBackground().setState(state);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Stores the position pair without checking that it exists, then redraws.
     */
    public void setSelected(int groupPosition, int childPosition) {
        mSelectedGroup = groupPosition;
        mSelectedItem = childPosition;
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView groupArrow;
        ImageView deviceArrow;
        ImageView deviceConnectivity;
        TextView name;
        TextView deviceCount;
    }
}
