package com.zendara.Connect;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.MiteNia;

import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** Drives a thermostat's pages: its pager, the Settings page's buttons, the alert list, menus. */
public abstract class SettingsPageDriver extends AppDriver {
    static final String LIVING_ROOM = "AC000W000000101";

    /** Signs in, opens the thermostat and swipes to its Settings page (pager page 0). */
    protected void openSettings(String name) {
        startSignedIn();
        openDevice(name);
        page(0);
    }

    protected void page(int index) {
        ((ViewPager) view(R.id.view_pager)).setCurrentItem(index, false);
        idle();
    }

    /** Taps a settings page button (a UIButton takes clicks on its inner image button). */
    protected void tap(int id) {
        view(id).findViewById(R.id.button_icon).performClick();
        idle();
    }

    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** The options menu item as the current screens build it. */
    protected MenuItem menuItem(int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(id);
    }

    /** The alert list's rows: title and whether the row is dimmed as acknowledged. */
    protected List<String> alertRows() {
        ListView list = view(R.id.alert_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.alert_list_item_title)).getText()
                    + (row.getAlpha() < 1f ? " (acknowledged)" : ""));
        }
        return rows;
    }

    protected void openAlert(int position) {
        ListView list = view(R.id.alert_list_view);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    protected static AylaDevice device(String dsn) {
        for (AylaDevice d : MiteNia.sharedInstance().getSessionManager("OSAyla").getDeviceManager().getDevices()) {
            if (d.getDsn().equals(dsn)) {
                return d;
            }
        }
        throw new AssertionError("no device " + dsn);
    }
}
