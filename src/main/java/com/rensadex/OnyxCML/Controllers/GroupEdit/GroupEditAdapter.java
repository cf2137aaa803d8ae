package com.rensadex.OnyxCML.Controllers.GroupEdit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomAdapter;

import java.util.ArrayList;

/**
 * Device rows of the group editor, shown by name with a check mark. The ListView is in multiple
 * choice mode; since setting its adapter clears its checked positions, each row pushes its item's
 * isSelected into the ListView when it is drawn, so the marks start from the group's devices.
 */
public class GroupEditAdapter extends CustomAdapter<GroupEditAdapterItem> {

    private final ListView mListView;

    public GroupEditAdapter(Context context, ListView listView) {
        super(context);
        mListView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_item_checkbox, parent, false);
        }
        GroupEditAdapterItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.item_text)).setText(item.name);

        if (mListView.isItemChecked(position) != item.isSelected) {
            mListView.setItemChecked(position, item.isSelected);
        }
        return convertView;
    }

    /**
     * Every item, in list order.
     */
    public ArrayList<GroupEditAdapterItem> getAll() {
        ArrayList<GroupEditAdapterItem> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            items.add(getItem(i));
        }
        return items;
    }
}
