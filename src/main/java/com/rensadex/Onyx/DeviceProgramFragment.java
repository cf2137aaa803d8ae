/*
 * Hosts a seven-page pager of per-day program editors. When the activity is created, it adds one
 * indicator dot per page and asks the model for the program properties. Only if that request
 * succeeds does it attach the adapter, jump to today's page and register the page listener. The
 * adapter makes a new day fragment for each position and gives it day number position + 1. The
 * listener keeps the dots, the action bar title and the focused child fragment in step with the
 * selected page. setTitle reads mPager, which is assigned only in that success callback, so it
 * must not run before it.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DeviceProgramFragment extends DeviceFragmentAbstract {

    /**
     * Stays null until the program properties load successfully and the success callback assigns
     * it.
     */
    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_program_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.copy_menu, menu);
        // Runs each time the menu is built, so the copy item starts enabled; the day fragment
        // handles the actual item click in its own onOptionsItemSelected.
        setOptionsMenuEnabled(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setOptionsMenuEnabled(Menu menu) {
        menu.findItem(R.id.menu_item_copy).setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a view there is no indicator container or pager to fill, so setup stops and no
        // properties are fetched.
        if (getView() == null) {
            return;
        }

        //this adapter provides the fragment for the viewpager
        final FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager(), this);

        //add one indicator dot per page
        final ViewGroup indicator = getView().findViewById(R.id.indicator_container);
        // getCount is fixed at 7, so seven dots are added in page order; later code finds the dot
        // for a page by using the page index as the child index.
        for (int i = 0; i < adapter.getCount(); i++) {
            IndicatorView v = new IndicatorView(getActivity());
            int size = getResources().getDimensionPixelSize(R.dimen.indicator_dot_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half the dot size on each side leaves a full dot width between neighbouring dots;
            // for example, a 10px dot gets 5px margins on the left and right.
            int margin = size / 2;
            params.setMargins(margin, 0, margin, 0);
            v.setLayoutParams(params);
            indicator.addView(v);
        }

        OnyxApplication.trackView("Program");

        //load page views and adapters
        showLoading();
        getModel().getDeviceProperties(getModel().programProperties(), getModel().programProperties(), new AylaHandler(this)
                .setOnDefault(new AylaRunnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                })
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        mPager = getView().findViewById(R.id.view_pager);

                        // The adapter is attached only here, so no day page is created until the
                        // program properties have been fetched.
                        mPager.setAdapter(adapter);

                        //dayIndex = 1: Sunday... dayIndex = 7: Saturday
                        int dayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                        // calendar has 1-7 and getting array numbers was 0-6, so need to decrement
                        --dayIndex;

                        // Page index dayIndex matches setDay(dayIndex + 1), and page 0 is Calendar.SUNDAY. For
                        // example, Wednesday (4) gives page 3 and day 4. days_of_week must start
                        // on Sunday for the titles to match.
                        mPager.setCurrentItem(dayIndex, false);
                        ((IndicatorView) indicator.getChildAt(dayIndex)).setIsActive(true);
                        // The listener is added after the initial setCurrentItem, so that first
                        // jump does not reach onPageSelected; this is why today's dot is activated
                        // by hand just above.
                        mPager.addOnPageChangeListener(new PageChangeListener(adapter, DeviceProgramFragment.this));

                        // Sets the title for the initial page, because onPageSelected has not
                        // fired for it.
                        setTitle();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getString(R.string.error_loading_program_data));
                        builder.setNeutralButton(R.string.dialog_positive_button, null);
                        openDialog(builder);
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();

        //Hide custom toolbar title
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Switches from the custom title view back to the standard title, which setTitle later
        // fills with the day name.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    protected void setTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        // Without an action bar there is nowhere to show the day name.
        if(actionBar == null) {
            return;
        }

        // The page index is used directly as the index into days_of_week, so page 0 shows the
        // first entry.
        actionBar.setTitle(getResources().getStringArray(R.array.days_of_week)[mPager.getCurrentItem()]);
    }

    public DeviceProgramDayFragment getProgramDayFragment() {
        return new DeviceProgramDayFragment();
    }

    //PageChangeListener to handle indicator dots
    private static class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * The weak reference means the pager's listener list does not keep the fragment strongly
         * reachable.
         */
        WeakReference<Fragment> mFragment;
        FragmentPagerAdapter mAdapter;

        PageChangeListener(FragmentPagerAdapter adapter, Fragment f) {
            mAdapter = adapter;
            mFragment = new WeakReference<>(f);
        }

        @Override
        public void onPageSelected(int position) {
            // Once the fragment is collected or its view is destroyed, page changes are ignored.
            if (mFragment.get() == null || mFragment.get().getView() == null)
                return;

            ViewGroup indicator = mFragment.get().getView().findViewById(R.id.indicator_container);

            // Only the dot whose index matches the selected position is active; all the others are
            // cleared.
            for (int i = 0; i < indicator.getChildCount(); i++) {

                ((IndicatorView) indicator.getChildAt(i)).setIsActive(i == position);

            }

            ((DeviceProgramFragment)mFragment.get()).setTitle();

            // The page the pager shows, under the tag FragmentPagerAdapter gives it
            DeviceFragmentAbstract newFragment = (DeviceFragmentAbstract) mFragment.get().getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
            // If the fragment for that page has not been added yet, the lookup returns null and no
            // focus call is made.
            if (newFragment != null)
                newFragment.onViewPagerFocus();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private static class FragmentAdapter extends FragmentPagerAdapter {
        WeakReference<DeviceProgramFragment> mFragment;

        FragmentAdapter(FragmentManager fm, DeviceProgramFragment f) {
            super(fm);
            mFragment = new WeakReference<>(f);
        }

        @Override
        public Fragment getItem(int position) {
            if (mFragment.get() == null) {
                // If the parent fragment has been collected, no page fragment can be made for this
                // position.
                return null;
            } else {
                DeviceProgramDayFragment dayFragment = (mFragment.get().getProgramDayFragment());
                // Positions 0–6 become days 1–7, matching the Calendar.DAY_OF_WEEK numbering that
                // the parent uses to pick today's page.
                dayFragment.setDay(position + 1);
                return dayFragment;
            }
        }

        @Override
        public int getCount() {
            // A fixed week of seven pages; this count also sets how many indicator dots are
            // created.
            return 7;

        }
    }
}
