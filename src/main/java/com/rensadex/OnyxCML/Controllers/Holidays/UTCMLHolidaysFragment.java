/*
 * Shows the thermostat's holidays in a sorted list and lets the user add, edit or delete them. The
 * holidays field is the local model: updateLocalModel rebuilds it from the model's comma-separated
 * Holidays property, sortHolidays orders it, and populateList hands it to the adapter. Loading
 * first shows the cached value, then refreshes it from the device. Adding and editing open a
 * separate holiday fragment. Deleting writes the whole list, minus the chosen entry, back to the
 * device and changes the local list only once that write succeeds.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitenia.aylasdk.AylaDatapoint;
import com.zendara.Connect.R;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTHoliday;
import com.rensadex.OnyxCML.Utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Controller for the holidays screen
 */

public class UTCMLHolidaysFragment extends CustomFragment {
    /**
     * Parsed, sorted holidays shown by the adapter; cleared and refilled by updateLocalModel, and
     * shrunk only after a successful delete.
     */
    ArrayList<UTHoliday> holidays = new ArrayList<>();
    HolidayAdapter holidayAdapter;

    /**
     * Returns a fresh adapter on each call; setupList keeps the one it gets in holidayAdapter,
     * which every later list update uses.
     */
    public HolidayAdapter getHolidayAdapter() {
        return new HolidayAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_container_gradient, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list must be set up first, since getHolidays and the item listeners work through
        // holidayAdapter.
        setupList();
        getHolidays(); // gets from device.

        OnyxApplication.trackView("Holidays");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.holidays_menu, menu);
        showAddHolidayEnabled(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showAddHolidayEnabled(Menu menu) {
        menu.findItem(R.id.menu_item_add_holiday).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_add_holiday) {
            // Adding opens a new holiday fragment with no holiday set; editing, in
            // addListenersForListItems, passes the clicked one.
            openHolidayFragment(getHoldayFragment());
        }

        return super.onOptionsItemSelected(item);
    }

    public void openHolidayFragment(Fragment fragment) {
        openFragment(fragment, "holiday", false);
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.holidays_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Item clicks cast this result to UTCMLHolidayFragment, so an override must still return that
     * type.
     */
    public Fragment getHoldayFragment() {
        return new UTCMLHolidayFragment();
    }

    private void setupList() {
        if (getView() == null) {
            return;
        }

        RecyclerView recycler = (RecyclerView)getView().findViewById(R.id.recycler_view);

        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        holidayAdapter = getHolidayAdapter();
        recycler.setAdapter(holidayAdapter);
        recycler.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider));

        addListenersForListItems();

        populateList();
    }

    public void addListenersForListItems() {
        holidayAdapter.setOnHolidayDeleteClickListener(new HolidayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(UTHoliday holiday) {
                showDeleteHolidayDialog(holiday);
            }
        });

        holidayAdapter.setOnHolidayClickListener(new HolidayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(UTHoliday holiday) {
                // A new fragment is made for each click and given the tapped holiday to edit.
                UTCMLHolidayFragment holidayFragment = (UTCMLHolidayFragment)getHoldayFragment();

                holidayFragment.setHoliday(holiday);
                openHolidayFragment(holidayFragment);
            }
        });
    }

    private void populateList() {
        holidayAdapter.setData(holidays);
        holidayAdapter.notifyDataSetChanged();
    }

    private void showDeleteHolidayDialog(final UTHoliday holiday) {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_holiday_dialog_title))
                .setMessage(getString(R.string.delete_holiday_dialog_message))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteHoliday(holiday);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_negative_button), null)
                .show();
    }

    private void deleteHoliday(final UTHoliday targetHoliday) {
        // Loading stays shown until the write's success or error callback hides it.
        showLoading();

        ArrayList<String> updatedHolidays = new ArrayList<>();
        for (UTHoliday holiday: holidays) {
            // Entries equal to the target are left out; the rest are written back in their current
            // sorted order.
            if (targetHoliday.equals(holiday)) {
                // skip, it's been deleted
            } else {
                updatedHolidays.add(holiday.generateHolidayString());
            }
        }

        // The device stores all holidays as one comma-joined string, so a delete rewrites the
        // whole property; for example, three holidays minus one leaves two holiday strings joined
        // by a single comma.
        AylaDatapoint<String> holidaysDatapoint = new AylaDatapoint(TextUtils.join(",", updatedHolidays));
        UTCMLTStatModel model = (UTCMLTStatModel)UTModel.getModel();

        model.setProperty(model.Holidays, holidaysDatapoint, new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                // The local list is changed only after the device accepts the new value, so a
                // failed write leaves the screen matching the device.
                holidays.remove(targetHoliday);
                holidayAdapter.notifyDataSetChanged();
                hideLoading();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                // On failure the list is untouched and only a short error toast is shown.
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                hideLoading();
            }
        }));
    }

    private void getHolidays() {
        // Shows whatever the model already holds before the device request returns.
        updateLocalModel();
        populateList();

        showLoading();
        UTCMLTStatModel model = (UTCMLTStatModel)UTModel.getModel();
        model.getDeviceProperties(model.holidayProperties(), model.holidayProperties(), new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                // Rebuilds from the freshly fetched property; on error the cached list from before
                // stays shown.
                updateLocalModel();
                populateList();

                hideLoading();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                hideLoading();
            }
        }));
    }

    /**
     * Updates the local model based on the data from the tstat
     */
    public void updateLocalModel() {
        // Cleared first so repeated calls never duplicate entries; an empty property value leaves
        // the list empty.
        holidays.clear();

        String wholeStringHolidays = ((UTCMLTStatModel)UTModel.getModel()).Holidays.getValue().toString();
        if (wholeStringHolidays.equals("")) {
            return;
        }

        String[] splitHolidays = wholeStringHolidays.split(",");

        for (String holidayString: splitHolidays) {
            // Entries that fail to parse come back null and are dropped without an error.
            UTHoliday holiday = UTHoliday.parseHolidayString(holidayString);
            if (holiday != null) {
                holidays.add(holiday);
            }
        }

        sortHolidays();
    }

    private void sortHolidays() {
        // orders by start month; within a month, fixed-date holidays come before complex ones,
        // fixed-date ones by start and end day, complex ones by occurrence and day of week

        Collections.sort(holidays, new Comparator<UTHoliday>() {
            @Override
            public int compare(UTHoliday h1, UTHoliday h2) {
                // Example: within one month, fixed 5-7, fixed 5-9 and a complex holiday sort as
                // 5-7, 5-9, then the complex one, because equal start days fall back to end day
                // and complex entries always follow fixed ones.
                if (h1.startMonth == h2.startMonth) {
                    if ((!h1.isComplex && !h2.isComplex)) {
                        if (h1.startDay == h2.startDay) {
                            return Integer.compare(h1.endDay, h2.endDay);
                        }
                        return h1.startDay >= h2.startDay ? 1 : -1;
                    } else if (h1.isComplex && h2.isComplex) {
                        if (h1.occurrence == h2.occurrence) {
                            return Integer.compare(h1.dayOfWeek, h2.dayOfWeek);
                        }
                        return h1.occurrence >= h2.occurrence ? 1 : -1;
                    } else if (h1.isComplex && !h2.isComplex) {
                        return 1;
                    } else if (h2.isComplex && !h1.isComplex) {
                        return -1;
                    }
                    return 0;
                }

                // Different months order by start month alone; the equal case never reaches this
                // line, so >= acts as >.
                return h1.startMonth >= h2.startMonth ? 1 : -1;
            }
        });
    }
}
