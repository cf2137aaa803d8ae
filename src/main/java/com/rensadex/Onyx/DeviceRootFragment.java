/*
 * Shows one thermostat device as a ViewPager of control pages with a row of dot indicators, and
 * drives the action bar's custom view from the model: the page title, a rotating home banner, the
 * connection icon, the zone status icon and the alert button. On tablets outside demo mode it also
 * adds a "device_list" fragment beside itself, toggles it, and removes it when its view is
 * destroyed. onActivityCreated builds the indicators and, once the model has a device or is a
 * demo, initializePageViewer attaches the adapter, restores the page and starts the property cache
 * unless setup is already done. A cache failure on an online device runs refreshNewDevice and then
 * confirmNewDeviceProperties; the two share the mRetries counter and end in handleSetupComplete,
 * which starts the model. onModelUpdate copies the Banner bitmask into mBannerValue, and the
 * banner runnable on mBannerHandler reads it on every tick.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Several methods assume the home page sits at index 2: the indicator loop, setTitle, HomeClick
 * and the default restored page. Any subclass that supplies its own pages must keep that position.
 */
public class DeviceRootFragment extends DeviceFragmentAbstract {
    private ViewPager mPager;
    /**
     * Once this is true, through handleSetupComplete or setIsDeviceSetup, initializePageViewer no
     * longer calls cacheDeviceProperties. Because the instance is retained, the flag survives
     * configuration changes.
     */
    private boolean mIsDeviceSetup = false;
    /**
     * Shared by the refresh and confirm phases. A refresh that succeeds resets it to 0, so the
     * confirm phase starts with its full budget.
     */
    private int mRetries = 0;
    /**
     * This counts retries, not attempts. With 6, each phase runs once and then at most 6 more
     * times, for 7 calls in all.
     */
    private int mMaxRetries = 6;

    /**
     * Public override point. While it is null, getChildFragments returns the default five pages.
     */
    public Class<?>[] mChildFragments = null;

    //Handles what to display inside the banner title for the home screen
    private int mBannerValue = 0;
    /**
     * Index of the next label that the banner runnable shows. It wraps to 0 once it passes the end
     * of the current label list.
     */
    private int mBannerLabel = 0;
    /**
     * setTitle checks this flag so that re-entering the home page does not post a second banner
     * runnable next to one that is already running.
     */
    private boolean mBannerIntervalRunning = false;
    /**
     * Bound to the main looper, so the banner runnable can touch views. stopBannerInterval clears
     * every callback on this handler, so nothing else should post to it.
     */
    final Handler mBannerHandler = new Handler(Looper.getMainLooper());

    /**
     * Factory for the tablet side list that onActivityCreated adds under the tag "device_list".
     * Subclasses can override it to supply a different list.
     */
    public Fragment getDeviceListFragment() {
        return new DeviceListFragment();
    }

    /**
     * The order matches the titles in setTitle: 0 settings, 1 fan, 2 home, 3 setpoint, 4 mode. The
     * same length sets how many indicator dots are created.
     */
    public Class<?>[] getChildFragments() {
        return mChildFragments != null ? mChildFragments : new Class<?>[] {
                DeviceSettingsFragment.class,
                DeviceFanFragment.class,
                DeviceHomeFragment.class,
                DeviceSetpointFragment.class,
                DeviceModeFragment.class
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps fields such as mIsDeviceSetup, mRetries and the banner state when the activity is
        // recreated. Views are rebuilt, which is why many methods check getView() for null.
        setRetainInstance(true);

        // onOptionsItemSelected forwards to the "device_list" fragment, and that fragment exists
        // only in this tablet, non-demo case. The menu is enabled only here.
        if (Util.isTablet(getActivity()) && !isDemoModel()) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public boolean onBackPressed() {
        // In demo mode, back always leaves through popBackTo with no tag and consumes the press.
        if (isDemoModel()) {
            popBackTo(null);
            return true;
        } else if (Util.isTablet(getActivity())) {
            //Hide the device list on tablets, or leave the app if it is already hidden
            DeviceListFragment f = (DeviceListFragment)
                    getActivity().getSupportFragmentManager().findFragmentByTag("device_list");

            // On tablets, the first back press hides a visible list. A press while the list is
            // hidden moves the whole task to the background instead of finishing the activity.
            if (f.isHidden()) {
                getActivity().moveTaskToBack(true);
            } else {
                f.hideList();
            }
            return true;
        }

        // Phones fall through to the base class behaviour.
        return super.onBackPressed();
    }

    /* LIFECYCLE */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for the fragment
        return inflater.inflate(R.layout.device_root_fragment, container, false);
    }

    /* ACTION BAR */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items from getOptionsMenuId, whatever else was added to
        // the menu earlier.
        menu.clear();

        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(getOptionsMenuId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast and the call assume the list fragment exists. That holds because the menu is
        // only enabled on tablets outside demo mode.
        DeviceListFragment f = (DeviceListFragment)
            getFragmentManager().findFragmentByTag("device_list");

        //Hook up the menu items to the inner list fragment
        return f.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The retained instance can receive configuration changes while it has no view.
        if(getView() == null) {
            return;
        }

        // The ONYX flavor keeps the logo hidden, as onResume also enforces. Other flavors hide it
        // in landscape and show it in portrait.
        if(!ProductFlavor.matches(ProductFlavor.ONYX)) {
            //Hide the logo on landscape mode
            if(getView().findViewById(R.id.product_logo) != null) {
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getView().findViewById(R.id.product_logo).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.product_logo).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Runs after onCreateView, so getView() and the indicator container are available here.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // Checks both "missing" and "not added" so that a rebuilt view adds exactly one list,
            // without stacking a second one on top of a live list.
            if(fm.findFragmentByTag("device_list") == null || !fm.findFragmentByTag("device_list").isAdded()) {
                //Create the list
                FragmentTransaction ft = fm.beginTransaction();
                // Zero animation resources make the list appear without a transition.
                ft.setCustomAnimations(0, 0, 0, 0);
                ft.add(R.id.fragment_container, getDeviceListFragment(), "device_list");
                ft.commit();
            }
        }

        //Get the spacer width for the dash indicators
        ViewGroup indicatorContainer = getView().findViewById(R.id.indicator_container);
        // One indicator is created per page, so the dots line up with the pager positions used in
        // onPageSelected.
        int childFragmentSize = getChildFragments().length;
        for (int i = 0; i < childFragmentSize; i++) {
            IndicatorView indicator = new IndicatorView(getActivity());
            int size = getResources().getDimensionPixelSize(R.dimen.indicator_dot_size);
            LinearLayout.LayoutParams layoutParams;

            //By default all of the dots are the indicator size defined in dimens
            //Except the home button which is a drawable
            if(i == 2) {
                indicator.setIsHome(true);
                // The home dot is 25dp square and jumps to page 2 when clicked. Every other dot is
                // indicator_dot_size square.
                int homeWidth = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                layoutParams = new LinearLayout.LayoutParams(homeWidth, homeWidth);
                indicator.setOnClickListener(new HomeClick());
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(size, size);
            }

            // Each dot gets half a dot of margin on both sides. For example, a 10px dot gets 5px
            // left and right, which leaves a 10px gap between neighbours.
            layoutParams.setMargins(size/2, 0, size/2, 0);
            indicator.setLayoutParams(layoutParams);

            indicatorContainer.addView(indicator);
        }

        // On phones, input stays blocked until onModelUpdate sees ZnStat1 loaded.
        if(!Util.isTablet(getActivity())) {
            //Disable the interaction on phones until the model has loaded
            setAllowInteraction(false);
        }

        // Without a device, and outside demo mode, the pager is not built at this point.
        if(getModel().device != null || isDemoModel()) {
            initializePageViewer();
        }
    }

    public boolean isDemoModel() {
        return getModel() instanceof UTTStatDemoModel;
    }

    /**
     * Returns quietly when there is no view. The adapter is rebuilt from getChildFragments on
     * every call.
     */
    public void initializePageViewer() {
        if(getView() == null) {
            return;
        }

        //Create reference for the view pager
        mPager = getView().findViewById(R.id.view_pager);
        // If the layout has no pager, the loading indicator is hidden so it does not spin forever.
        if (mPager == null) {
            hideLoading();
            return;
        }

        //Create handlers for view pager
        FragmentPagerAdapter pagerAdapter = new FragmentAdapter(getChildFragmentManager(), this, getChildFragments());
        pagerAdapter.notifyDataSetChanged();
        mPager.setAdapter(pagerAdapter);

        //Restore state if object is retained
        int currentView = 2;
        // The page is restored from the fragment arguments under "current_view". Without
        // arguments, or without that key, it falls back to the home page at 2.
        if (getArguments() != null) {
            currentView = getArguments().getInt("current_view", 2);
        }

        // Clearing first stops repeated calls from stacking listeners. Stacked listeners would
        // each run setTitle and onViewPagerFocus on every page change.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new PageChangeListener(pagerAdapter, this));
        // Jumps without animation. setTitle is called explicitly below, so the title and banner
        // match the restored page without relying on a page-change callback.
        mPager.setCurrentItem(currentView, false);

        if (!mIsDeviceSetup) {
            cacheDeviceProperties();
        }
        setTitle(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getView() == null) {
            return;
        }

        // Only TOTALINE tablets re-cache on resume, and only when the model is not already
        // polling.
        if((getModel().device != null || isDemoModel()) && ProductFlavor.matches(ProductFlavor.TOTALINE) && Util.isTablet(getActivity())
                && !getModel().isPolling()) {
            cacheDeviceProperties();
        }

        // The custom action bar view is set again on each resume, so all of its click listeners
        // are attached again here.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(bar != null) {
            //Setup the action bar view
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.device_action_bar);
            bar.setDisplayShowCustomEnabled(true);

            bar.getCustomView().findViewById(R.id.device_alert_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(new DeviceAlertsFragment(), "device_alerts", false);
                }
            });

            bar.getCustomView().findViewById(R.id.device_connection_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message;

                    // Priority is LAN mode, then online, then disconnected. This is the same order
                    // onModelUpdate uses to choose the connection icon.
                    if(UTModel.isLanModeEnabled) {
                        message = getString(R.string.connection_status_lan);
                    }
                    else if(getModel().getDevice() != null && getModel().getConnectionStatus().equals(AylaDevice.ConnectionStatus.Online)) {
                        message = getString(R.string.connection_status_connected);
                    }
                    else {
                        message = getString(R.string.connection_status_disconnected);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.connection_status_title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.dialog_positive_button, null);

                    openDialog(builder);
                }
            });

            bar.getCustomView().findViewById(R.id.device_menu_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Phones stop model updates before leaving the device. Tablets keep the model
                    // running because the list only toggles.
                    if(!Util.isTablet(getActivity())) {
                        if(getModel() != null) {
                            //Stop any pending model updates
                            getModel().stop();
                        }
                    }

                    if(Util.isTablet(getActivity()) && !isDemoModel()) {
                        //Tablet strategy, toggle the list
                        DeviceListFragment f = (DeviceListFragment) getActivity().
                                getSupportFragmentManager().findFragmentByTag("device_list");

                        if(f.isHidden()) {
                            f.showList();
                        }
                        else {
                            f.hideList();
                        }
                    }
                    else if (!isDemoModel() ){
                        //Phone strategy, go back to the device list
                        popBackTo("device_list");
                    }
                    else {
                        popBackTo(null);
                    }
                }
            });

            // Must run after the custom view is set, because setTitle returns early when the
            // action bar has no custom view.
            setTitle(true);
        }

        // The logo is hidden for ONYX in any orientation, and for every flavor in landscape.
        if(ProductFlavor.matches(ProductFlavor.ONYX) ||
                getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //Hide the logo
            if(getView().findViewById(R.id.product_logo) != null) {
                getView().findViewById(R.id.product_logo).setVisibility(View.GONE);
            }
        }

        //The model might have updated in the interim between view pager resume
        onModelUpdate(null);
    }

    @Override
    public void onPause() {
        // Stops the banner so its runnable does not keep reposting while the fragment is paused.
        // setTitle restarts it once the home page is shown again.
        super.onPause();

        //Stop the home banner ticker
        this.stopBannerInterval();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Every fragment tagged "device_list" is queued for removal. The commit is skipped when
        // the activity is finishing, and commitAllowingStateLoss permits it after the state has
        // been saved.
        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            //When leaving device root, remove the device list
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(0, 0, 0, 0);
            for (Fragment fragment : fm.getFragments()) {
                if(fragment != null && fragment.getTag() != null && fragment.getTag().equals("device_list")) {
                    ft.remove(fragment);
                }
            }

            if(!getActivity().isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current page is written to outState. initializePageViewer reads the page back from
        // getArguments().
        if(mPager != null) {
            //Save the current view state
            outState.putInt("current_view", mPager.getCurrentItem());
        }
    }

    @Override
    public void onModelUpdate(String propertyName) {
        // The checks below for a null model repeat this guard. Nothing past this line runs without
        // both a view and a model.
        if(getView() == null || getModel() == null) {
            return;
        }

        if(getModel() != null && getModel().Banner != null ) {
            // Stores the bitmask that getHomeBannerLabels turns into labels on the next banner
            // tick.
            mBannerValue = (Integer) getModel().Banner.getValue();
        }

        //We can interact now because all the fields are loaded from the model
        if(getModel() != null && getModel().ZnStat1 != null) {
            // Loading ZnStat1 is the signal that re-enables the input blocked on phones in
            // onActivityCreated.
            setAllowInteraction(true);
        }

        //Hide the loading for this fragment
        if(propertyName != null || isDemoModel()) hideLoading();

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(bar != null) {
            View v = bar.getCustomView();
            int iconDrawable;

            if(UTModel.isLanModeEnabled) {
                iconDrawable = R.drawable.wireless_icon_blue;
            }
            else if(getModel().getDevice() != null && getModel().getConnectionStatus().equals(AylaDevice.ConnectionStatus.Online)) {
                iconDrawable = R.drawable.wireless_icon_green;
            }
            else {
                iconDrawable = R.drawable.wireless_icon_red;
            }

            //Set the connection status icon
            ((ImageButton) v.findViewById(R.id.device_connection_status)).setImageResource(iconDrawable);

            //Get the datapoint attached to the model
            long stat1 = 0;
            if(getModel().ZnStat1 != null) {
                // stat1 holds bit flags. The branches below test them in order: Fan set with
                // Active clear pulses the fan icon, Heat with Active pulses heat, Heat alone shows
                // a static heat icon, Cool follows the same pattern, and anything else clears the
                // icon. Fan, Heat and Active together therefore shows a pulsing heat icon.
                stat1 = (int) getModel().ZnStat1.getValue();
            }

            //Get the zone status indicator and set it
            ImageView zoneStatus = (ImageView) v.findViewById(R.id.device_zone_status);
            if((UTTStatModel.ZnStat1Enum.ZnStat1Fan.getValue() & stat1) > 0
                    && (UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & stat1) <= 0) {
                //Fan
                zoneStatus.setImageResource(R.drawable.fan_status_icon);
                // startAlphaAnimation leaves a running animation alone, so repeated updates do not
                // restart the pulse. The static branches clear the animation with
                // setAnimation(null).
                startAlphaAnimation(zoneStatus);
            }
            else if((UTTStatModel.ZnStat1Enum.ZnStat1Heat.getValue() & stat1) > 0
                    && (UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & stat1) > 0) {
                zoneStatus.setImageResource(R.drawable.heat_status_icon);
                startAlphaAnimation(zoneStatus);
            }
            else if((UTTStatModel.ZnStat1Enum.ZnStat1Heat.getValue() & stat1) > 0 ) {
                zoneStatus.setAnimation(null);
                zoneStatus.setImageResource(R.drawable.heat_status_icon);
            }
            else if((UTTStatModel.ZnStat1Enum.ZnStat1Cool.getValue() & stat1) > 0 && (stat1 & UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue()) > 0) {
                zoneStatus.setImageResource(R.drawable.cool_status_icon);
                startAlphaAnimation(zoneStatus);
            }
            else if((UTTStatModel.ZnStat1Enum.ZnStat1Cool.getValue() & stat1) > 0 ) {
                zoneStatus.setAnimation(null);
                zoneStatus.setImageResource(R.drawable.cool_status_icon);
            }
            else {
                zoneStatus.setAnimation(null);
                zoneStatus.setImageDrawable(null);
            }

            //Get the alerts status indicator and set it
            final ImageButton alertButton = (ImageButton) v.findViewById(R.id.device_alert_button);
            Date alertDatapointDate = null;

            //Set up the bundle for the segue to the alert detail
            final Bundle args = new Bundle();

            //Check for a fault
            if(getModel().Fault != null && getModel().Fault.getValue() != null && !getModel().Fault.getValue().equals("")) {
                alertDatapointDate = getModel().Fault.getDataUpdatedAt();
                args.putSerializable("alert_time", getModel().Fault.getDataUpdatedAt());
                args.putString("alert_title", getModel().Fault.getValue().toString());
                args.putInt("alert_type", 1);
                alertButton.setImageResource(R.drawable.alert_icon_1);
                alertButton.setVisibility(View.VISIBLE);
            }
            else if(getModel().SysEvent != null && getModel().SysEvent.getValue() != null && !getModel().SysEvent.getValue().equals("")) {
                alertDatapointDate = getModel().SysEvent.getDataUpdatedAt();
                args.putSerializable("alert_time", getModel().SysEvent.getDataUpdatedAt());
                args.putString("alert_title", getModel().SysEvent.getValue().toString());
                args.putInt("alert_type", 0);
                alertButton.setImageResource(R.drawable.alert_icon_2);
                alertButton.setVisibility(View.VISIBLE);
            }
            else {
                alertButton.setVisibility(View.GONE);
                alertButton.setImageResource(0);
            }

            // A final copy is needed for the click listener to capture it. It stays null only in
            // the hidden-button case.
            final Date finalAlertDatapointDate = alertDatapointDate;
            // A new listener replaces the old one on every model update, so a tap always uses the
            // latest alert and Bundle.
            alertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Convert the timestamp to the right format before sending into view controller
                    SimpleDateFormat format = new SimpleDateFormat("M'.'dd'.'yy' | 'h':'mm' 'a", Locale.US);
                    format.setTimeZone(TimeZone.getDefault());

                    // "alert_time" is replaced in the same Bundle by the formatted String, so the
                    // Date is taken from the datapoint, which a second tap still has.
                    args.putString("alert_time", format.format(finalAlertDatapointDate));

                    //Create the device alert detail fragment, with the arguments, open it
                    DeviceAlertDetailFragment f = new DeviceAlertDetailFragment();
                    f.setAlertDatapointTimestamp(finalAlertDatapointDate);
                    f.setArguments(args);

                    openFragment(f, "device_alert_detail", false);
                }
            });
        }
    }

    /**
     * Pulses the alpha from 1 to 0.35 in 1 second and back again, forever. A full cycle is 2
     * seconds.
     */
    private void startAlphaAnimation (View v) {
        if(v.getAnimation() == null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.35f);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setDuration(1000);
            v.startAnimation(alphaAnimation);
        }
    }


    /* VIEW HELPERS */

    private void setTitle(boolean animated) {
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(bar == null) {
            return;
        }

        //Get the custom view
        View v = bar.getCustomView();

        if(v == null) {
            return;
        }

        if(mPager == null) {
            return;
        }

        int currentItem = mPager.getCurrentItem();
        String title = "";

        // Leaving the home page stops the banner, so rotating labels do not overwrite another
        // page's title.
        if(currentItem != 2) {
            stopBannerInterval();
        }

        if(currentItem == 0) {
            //Settings Page
            title = getString(R.string.device_settings_actionbar_title);
        } else if(currentItem == 1) {
            //Fan Page
            title = getString(R.string.device_fan_actionbar_title);
        } else if(currentItem == 2) {
            //Home Page
            if(!mBannerIntervalRunning) {
                // The banner runnable is posted with no delay, so it runs after this method's
                // setText and replaces the empty home title with the first label.
                startBannerInterval();
            }
        } else if(currentItem == 3){
            //Temperature Page
            title = getString(R.string.device_thermostat_actionbar_title);
        } else if(currentItem == 4){
            //Mode Page
            title = getString(R.string.device_mode_actionbar_title);
        }

        ((SlidingTextView) v.findViewById(R.id.action_bar_title)).setText(title, animated);
    }

    /* HOME BANNER HELPERS */
    private ArrayList<String> getHomeBannerLabels() {
        // Labels are built in a fixed order: outdoor temperature (bit 1), heat (4), cool (8), fan
        // (16), humidity (32). For example, a mask of 12 yields a heat label and then a cool
        // label.
        ArrayList<String> labels = new ArrayList<>();

        if(getModel() == null) {
            return labels;
        }

        if( (mBannerValue & 1) > 0) {
            // With no outdoor reading, the label shows "N/A".
            if(getModel().ODTmp == null || getModel().ODTmp.getValue() == null) {
                //Send back the inactive outdoor temperature label
                labels.add(getString(R.string.device_temperature_actionbar_title, "N/A"));
            }
            else if((int)getModel().ODTmp.getValue() == 128 || (int)getModel().ODTmp.getValue() == -128) {
                // An ODTmp of exactly 128 or -128 falls back to ODTmpServer, but only when that
                // value lies within -60..127. A value outside that range, or a missing one, shows
                // "N/A". For example, ODTmp 128 with ODTmpServer 72.6 gives 72°, converted to
                // Celsius when Celsius is enabled.
                if(getModel().ODTmpServer != null && (float)getModel().ODTmpServer.getValue() >= -60 && (float)getModel().ODTmpServer.getValue() <= 127) {
                    // The float is truncated toward zero before any conversion, so 72.6 becomes
                    // 72.
                    int outdoorTemperature = (int)(float) (getModel().ODTmpServer.getValue());

                    if(getModel().isCelsiusEnabled()) {
                        outdoorTemperature = (int) UTTempSetpoint.fahrenheitToCelcius(outdoorTemperature);
                    }

                    labels.add(getString(R.string.device_temperature_actionbar_title, outdoorTemperature + "°"));
                }
                else {
                    //Send back the inactive outdoor temperature label
                    labels.add(getString(R.string.device_temperature_actionbar_title, "N/A"));
                }
            }
            else {
                // A direct reading is used as an integer and passes through fahrenheitToCelcius
                // when Celsius is enabled, with the result truncated to an int.
                int outdoorTemperature = (int) getModel().ODTmp.getValue();

                labels.add(getString(R.string.device_temperature_actionbar_title, outdoorTemperature != -128 ?
                        getModel().isCelsiusEnabled() ?
                                (int) UTTempSetpoint.fahrenheitToCelcius(outdoorTemperature)+"°" : outdoorTemperature+"°" : "N/A"));
            }
        }

        if( (mBannerValue & 4) > 0) {
            // Each enabled bit reads its datapoint without a null check, so that datapoint must be
            // loaded whenever its bit is set.
            labels.add(getHeatString((int) getModel().HtStpt1.getValue()));
        }
        if( (mBannerValue & 8) > 0) {
            labels.add(getCoolString((int) getModel().ClStpt1.getValue()));
        }
        if( (mBannerValue & 16) > 0) {
            labels.add(getFanString((int) getModel().ZnStat1.getValue()));
        }
        if( (mBannerValue & 32) > 0) {
            labels.add(getIndoorHumidityString((int) getModel().Hum1.getValue()));
        }

        return labels;
    }

    /**
     * In Celsius the setpoint shows one decimal, for example "HEAT 21.5°". In Fahrenheit the raw
     * integer is shown, for example 70 gives "HEAT 70°".
     */
    private String getHeatString(int heatSetting) {
        String label;

        if(getModel().isCelsiusEnabled()) {
            float temperatureInCelsius = UTTempSetpoint.fahrenheitToCelcius(heatSetting);
            label = String.format(Locale.getDefault(), "HEAT %.1f\u00b0", temperatureInCelsius);
        }
        else {
            label = String.format(Locale.getDefault(), "HEAT %1d\u00b0", heatSetting);
        }

        return label;
    }

    /**
     * Same formatting as getHeatString, with a COOL prefix.
     */
    private String getCoolString(int coolSetting) {
        String label;

        if(getModel().isCelsiusEnabled()) {
            float temperatureInCelsius = UTTempSetpoint.fahrenheitToCelcius(coolSetting);
            label = String.format(Locale.getDefault(), "COOL %.1f\u00b0", temperatureInCelsius);
        }
        else {
            label = String.format(Locale.getDefault(), "COOL %1d\u00b0", coolSetting);
        }

        return label;
    }

    private String getFanString(int zoneStatus) {
        String label = "";
        // Each flag is masked out of zoneStatus. The label reads FAN ON when either masked value
        // is greater than 1, and FAN OFF otherwise.
        int fanStatus = UTTStatModel.ZnStat1Enum.ZnStat1Fan.getValue() & zoneStatus;
        int activeStatus = UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & zoneStatus;

        if(fanStatus > 1 || activeStatus > 1 ) {
            label = "FAN ON";
        }
        else {
            label = "FAN OFF";
        }

        return label;
    }

    private String getIndoorHumidityString(int humidity) {
        String label = "";

        // "%1d" prints the integer with a minimum width of 1, and "%%" prints a literal percent
        // sign. For example, 45 gives "HUMIDITY 45%".
        label = String.format(Locale.getDefault(), "HUMIDITY %1d%%", humidity);

        return label;
    }

    /* HOME BANNER RUNNER */
    private void startBannerInterval() {
        // The index restarts at 0 so each visit to the home page begins with the first label.
        mBannerIntervalRunning = true;
        mBannerLabel = 0;

        mBannerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Until the view exists and HtStpt1 has loaded, the tick only reposts itself after
                // 4 seconds without advancing the index.
                if(getView() == null || getModel().HtStpt1 == null) {
                    //Set another handler and proceed again
                    mBannerHandler.postDelayed(this, 4000);
                    return;
                }

                ArrayList<String> bannerLabels = getHomeBannerLabels();

                // An empty mask yields no labels, so the tick waits and polls again. The title
                // keeps whatever it last showed.
                if(bannerLabels.size() == 0) {
                    mBannerHandler.postDelayed(this, 4000);
                    return;
                }

                ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                if(bar == null) {
                    mBannerHandler.postDelayed(this, 4000);
                    return;
                }

                //The number of labels may have shrunk since the last tick
                if(mBannerLabel >= bannerLabels.size()) {
                    mBannerLabel = 0;
                }

                ((SlidingTextView) bar.getCustomView().findViewById(R.id.action_bar_title)).
                        setText(bannerLabels.get(mBannerLabel), true);

                //Set the banner for the next value
                mBannerLabel++;

                if(mBannerLabel >= bannerLabels.size()) {
                    mBannerLabel = 0;
                }

                //Reset handler
                mBannerHandler.postDelayed(this, 4000);
            }
        }, 0);
    }

    private void stopBannerInterval() {
        mBannerIntervalRunning = false;
        // A null token removes every pending callback and message on this handler, including a
        // tick that is already scheduled.
        mBannerHandler.removeCallbacksAndMessages(null);
    }

    /* DEVICE METHODS */
    private static class PageChangeListener implements ViewPager.OnPageChangeListener {
        FragmentPagerAdapter mAdapter;
        WeakReference<Fragment> mFragment;

        PageChangeListener(FragmentPagerAdapter adapter, Fragment fragment) {
            mAdapter = adapter;
            mFragment = new WeakReference<>(fragment);
        }

        public void onPageScrolled(int position, float offset, int offsetPx) {
        }

        public void onPageSelected(int position) {
            // Returns when the fragment has been collected or has no view.
            if(mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            //Update indicator nodes
            ViewGroup indicator = mFragment.get().getView().findViewById(R.id.indicator_container);
            int length = indicator.getChildCount();
            // Marks exactly one dot active. This assumes every child of the container is an
            // IndicatorView, in page order.
            for(int i = 0; i < length; i++) {
                ((IndicatorView) indicator.getChildAt(i)).setIsActive(i == position);
            }

            //Update the title
            ((DeviceRootFragment) mFragment.get()).setTitle(true);

            //Handle the screen updates on the page the pager shows, under the tag FragmentPagerAdapter gives it
            final DeviceFragmentAbstract f = (DeviceFragmentAbstract) mFragment.get().getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
            if(f != null) {
                f.onViewPagerFocus();
            }
        }

        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Callers set this to true to skip the property cache in initializePageViewer.
     */
    public void setIsDeviceSetup(boolean isDeviceSetup) {
        mIsDeviceSetup = isDeviceSetup;
    }

    /**
     * Shows the loading state, then asks the model to cache and validate every property. Success
     * goes straight to handleSetupComplete. On error, an online device goes to refreshNewDevice,
     * while an offline one gets a dialog whose button leaves through showPreviousView.
     */
    private void cacheDeviceProperties() {
        showLoading();
        getModel().cacheAllDevicePropertiesValidateRequiredProperties(getModel().allProperties(),
                new AylaHandler(this)
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            handleSetupComplete();
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            if(getModel().device
                                    .getConnectionStatus() == AylaDevice.ConnectionStatus.Online) {
                                refreshNewDevice();
                            }
                            else {
                                hideLoading();
                                //Device is offline --> show error dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.error_device_requires_additional_setup));
                                builder.setPositiveButton(getString(R.string.dialog_positive_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showPreviousView();
                                            }
                                        });
                                openDialog(builder);
                            }
                        }
                    })
        );
    }

    /**
     * Writes a datapoint of value 2 to Con2ACS. Success resets mRetries and moves on to
     * confirmation. Each error retries after 1 second until mMaxRetries is used up, which with 6
     * means 7 writes and about 6 seconds of waiting. After that, a dialog offers a Retry that
     * resets the count.
     */
    private void refreshNewDevice() {
        showLoadingWithMessage(R.string.device_setup_message_setting_up);
        AylaDatapoint<Integer> action = new AylaDatapoint<>(2);

        getModel().setProperty(getModel().Con2ACS, action, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        mRetries = 0;
                        confirmNewDeviceProperties();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        if (mRetries < mMaxRetries) {
                            mRetries++;
                            // The retry is posted on the main looper, so it runs on the UI thread
                            // after the delay.
                            new Handler(Looper.getMainLooper()).postDelayed(()-> refreshNewDevice(), 1000L);
                        }
                        else {
                            hideLoading();
                            //refresh failed --> show error dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(AylaErrors.getError(4003));
                            builder.setNeutralButton(getString(R.string.dialog_positive_button), null);
                            builder.setPositiveButton(getString(R.string.dialog_retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mRetries = 0;
                                            refreshNewDevice();
                                        }
                                    });
                            openDialog(builder);
                        }
                    }
                })
        );
    }

    /**
     * Stops when the fragment is detached, which also ends any pending retry chain.
     */
    private void confirmNewDeviceProperties() {
        if(isDetached()) {
            return;
        }

        showLoadingWithMessage(R.string.device_setup_message_setting_up);

        getModel().cacheAllDevicePropertiesValidateRequiredProperties(getModel().allProperties(),
                new AylaHandler(this)
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            // Hides the loading indicator before handleSetupComplete, because that
                            // method may open another fragment.
                            hideLoading();
                            handleSetupComplete();
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            // Re-caching is retried every 10 seconds. With 6 retries that is up to
                            // 7 attempts and about 60 seconds, using whatever count the refresh
                            // phase left, which is 0 after a successful refresh.
                            if (mRetries < mMaxRetries) {
                                mRetries++;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmNewDeviceProperties();
                                    }
                                }, 10000);
                            }
                            else {
                                hideLoading();
                                //refresh failed --> show error dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.device_setup_failure_title));
                                builder.setMessage(getString(R.string.device_setup_failure));
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                                // Both buttons pass a null listener, so either one only dismisses
                                // the dialog and leaves the user on this screen.
                                builder.setNeutralButton(getString(R.string.dialog_continue), null);

                                openDialog(builder);
                            }
                        }
                    })
        );
    }

    /**
     * Marks setup done, so a later initializePageViewer skips caching. It then tells local
     * broadcast receivers that the model updated.
     */
    private void handleSetupComplete() {
        mIsDeviceSetup = true;
        LocalBroadcastManager.getInstance(getActivity()).
                sendBroadcast(new Intent(UTAylaDeviceModel.NOTIFCATION_MODEL_DID_UPDATE));

        //Start the model, then check if the device needs service info added
        getModel().start();
        checkServiceSetup();
    }

    private void checkServiceSetup() {
        // The service edit screen opens only when this shared preferences file holds a key equal
        // to the device's DSN.
        if(getActivity().getSharedPreferences("com.zendara.Connect",
                Context.MODE_PRIVATE).contains(getModel().device.getDsn())) {
            //Open the service edit screen
            openFragment(new DeviceServiceEditRetryFragment(), "device_service_edit", false);
        }
    }

    /**
     * Unlike the menu button, this stops the model on tablets too.
     */
    private void showPreviousView() {
        if(getModel() != null) {
            //Stop any pending model updates
            getModel().stop();
        }

        // On tablets, the list is only shown, never hidden, so the user stays beside the device
        // with the list visible.
        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            //Tablet strategy, show the list
            DeviceListFragment f = (DeviceListFragment) getActivity().
                    getSupportFragmentManager().findFragmentByTag("device_list");

            if(f.isHidden()) {
                f.showList();
            }
        }
        else if(isDemoModel()) {
            popBackTo(null);
        }
        else {
            //Phone strategy
            //Show device list fragment
            popBackTo("device_list");
        }
    }

    /* OVERRIDES */
    public int getOptionsMenuId() {
        // Override point that onCreateOptionsMenu inflates.
        return R.menu.device_list_menu;
    }

    /**
     * Builds each page by reflection from its Class. Each page class therefore needs an accessible
     * no-argument constructor.
     */
    private static class FragmentAdapter extends FragmentPagerAdapter {
        WeakReference<DeviceFragmentAbstract> mFragment;
        Class<?>[] mItems;

        public FragmentAdapter(FragmentManager fm, DeviceFragmentAbstract f, Class<?>[] items) {
            super(fm);
            mFragment = new WeakReference<>(f);
            mItems = items;
        }

        @Override
        public int getCount() {
            // Page count equals the class array length, which matches the number of dots created
            // in onActivityCreated.
            return mItems.length;
        }

        @Override
        public Fragment getItem(int position) {
            // If reflection fails, the stack trace is printed and null is returned instead of a
            // page.
            try {
                return (Fragment) mItems[position].newInstance();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class HomeClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An animated move to page 2 triggers onPageSelected, which updates the dots, the
            // title and the banner.
            mPager.setCurrentItem(2, true);
        }
    }
}
