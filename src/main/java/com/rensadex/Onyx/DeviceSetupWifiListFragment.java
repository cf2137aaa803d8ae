/*
 * Runs the setup of a new device as a chain of asynchronous steps, each started from the previous
 * step's success callback. Once location permission is granted, the phone scans for device access
 * points and joins one, and the device lists the networks it can see. The chosen network's
 * credentials go to the device with a random setup token and the last known coordinates, then the
 * phone rejoins its own network, confirms the device on the cloud, registers it unless it is
 * already known, loads it into a UTTStatModel and writes one property. A SetupContext carries the
 * AylaSetup session, the connected device and the token between steps, while mIsExiting (set by
 * exitRegistration, cleared in onStart) makes many steps return early. One ListView is reused,
 * swapping between two adapters whose rows are disabled while a tapped choice is in progress.
 */
package com.rensadex.Onyx;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.setup.AylaRegistrationCandidate;
import com.mitenia.aylasdk.setup.AylaSetup;
import com.mitenia.aylasdk.setup.AylaSetupDevice;
import com.mitenia.aylasdk.setup.AylaWifiScanResults;
import com.mitenia.aylasdk.util.AylaPredicate;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;

/**
 * Implements LocationListener; in this code onLocationChanged is only called directly by
 * checkLocationPermissions with the last known fix.
 */
public class DeviceSetupWifiListFragment extends CustomFragment implements LocationListener {

    /**
     * Retry counter shared by setupNewDeviceModel, cacheNewDeviceProperties, refreshNewDevice and
     * confirmNewDeviceProperties. Each stage resets it to 0 on success, so the next stage starts
     * with a full budget of mMaxRetries (6).
     */
    private int mRetries = 0;
    private int mMaxRetries = 6;
    /**
     * Counts how often confirmNewDeviceProperties has fallen back to refreshNewDevice after using
     * up mRetries. It is capped at 3 before the unsuccessful dialog appears.
     */
    private int mConfirmNewDeviceRetries = 0;
    private int mMaxConfirmNewDeviceRetries = 3;

    /**
     * Set by exitRegistration and cleared in onStart. Callbacks and delayed retries check it, so a
     * stopped or failed session stops sending commands to the device.
     */
    private boolean mIsExiting = false;

    /**
     * Assigned in setupNewDeviceModel once the DSN shows up in the device list. The property
     * stages then use it, and it is handed to UTModel.setModel before leaving.
     */
    private UTTStatModel mModel;
    private ListView mListView;
    /**
     * Rebuilt on each startRegistrationProcess and passed to exitRegistration from onStop. It
     * stays null if permission was never granted, and initSetupContext returns null when setup
     * creation fails.
     */
    private SetupContext setupContext;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 0;
    private LocationManager locationManager;
    private boolean gpsEnabled = false;
    private boolean netEnabled = false;

    private String provider = null;
    private Location location;
    /**
     * Coordinates sent with the network credentials; they stay 0.0 unless checkLocationPermissions
     * finds a last known location.
     */
    private Double latitude = (0.0);
    private Double longitude = (0.0);

    /**
     * Static, so shared by all instances; reset to false on each onStart.
     */
    public static boolean mIsNewDeviceSet = false;

    /**
     * Holds what the chained steps need from one session: the AylaSetup, the device filled in by
     * connectToAP (read later for its DSN), and a token generated once per session.
     */
    public static class SetupContext {
        public AylaSetup setup;
        @SuppressWarnings("FieldCanBeLocal")
        public AylaSetupDevice setupDevice;
        String setupToken;

        private SetupContext(AylaSetup setup, String setupToken) {
            this.setup = setup;
            this.setupToken = setupToken;
        }
    }

    /**
     * Lets error paths re-enable rows on whichever of the two adapters the list currently holds.
     */
    private interface SetClickEnabledInterface {
        void setClickEnabled(boolean enabled);
    }

    /**
     * Lists the phone's own scan results by SSID, with one switch that enables or disables every
     * row at once.
     */
    private static class HostScanAdapter extends CustomAdapter<ScanResult> implements SetClickEnabledInterface {
        private boolean mEnabled = true;
        /**
         * Compound drawable padding of 15dp converted to pixels; e.g. on a display density of 2.0
         * it is 30 pixels.
         */
        int mPadding;

        HostScanAdapter(@NonNull Context c) {
            super(c);
            // Get the padding in pixels for the compound drawable
            mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, c.getResources().getDisplayMetrics());
        }

        /**
         * isEnabled returns this flag for every position, so one call blocks or restores taps on
         * all rows; invalidating makes the list ask again.
         */
        @Override
        public void setClickEnabled(boolean enabled) {
            mEnabled = enabled;
            this.notifyDataSetInvalidated();
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }

        @Override
        public View getView(int position, View convertView, @Nullable ViewGroup parent) {
            // Padding is set only when a row is inflated, because recycled rows keep it.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_simple, parent, false);
                ((TextView) convertView).setCompoundDrawablePadding(mPadding);
            } else if (getContext() == null) {
                // A recycled row is returned unchanged when the adapter has no context.
                return convertView;
            }

            ((TextView) convertView).setText(this.getItem(position).SSID);
            return convertView;
        }
    }

    /**
     * Lists the networks the device reports, each with a signal icon picked from its reported
     * signal value.
     */
    private static class AccessPointAdapter extends CustomAdapter<AylaWifiScanResults.Result> implements SetClickEnabledInterface {
        private boolean mEnabled = true;
        /**
         * Field initializers run after super(c) has returned, so getContext() is called after the
         * base constructor finishes.
         */
        Drawable mDrawable1 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_1);
        Drawable mDrawable2 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_2);
        Drawable mDrawable3 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_3);
        Drawable mDrawable4 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_4);
        int mPadding;

        AccessPointAdapter(@NonNull Context c) {
            super(c);
            // Get the padding in pixels for the compound drawable
            mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, c.getResources().getDisplayMetrics());
        }


        @Override
        public void setClickEnabled(boolean enabled) {
            mEnabled = enabled;
            this.notifyDataSetInvalidated();
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }

        @Override
        public View getView(int position, View convertView, @Nullable ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_simple, parent, false);
                ((TextView) convertView).setCompoundDrawablePadding(mPadding);
            } else if (getContext() == null) {
                return convertView;
            }

            TextView textView = (TextView) convertView;
            AylaWifiScanResults.Result accessPoint = this.getItem(position);

            // Signal thresholds: above -55 gets wireless_1, above -75 gets wireless_2, anything
            // else gets wireless_3. For example, -60 fails the first test and passes the second,
            // so it gets wireless_2, while -80 gets wireless_3.
            textView.setText(accessPoint.ssid);

            // Set the image for the signal strength
            if (accessPoint.signal > -55) {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable1, null, null, null);
            } else if (accessPoint.signal > -75) {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable2, null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable3, null, null, null);
            }
            return convertView;
        }
    }

    /**
     * AlertDialog builder whose buttons run caller-supplied Runnables. A button resource of -1
     * leaves that button out, and setCancelable(false) means only a button closes the dialog.
     */
    private class CustomDialog extends AlertDialog.Builder {
        private int mButtonIndex;
        private Runnable firstClick;
        private Runnable secondClick;

        CustomDialog(@NonNull Context context, String aylaErrorsMessage, int positiveMessage, int neutralMessage, Runnable firstRunnable, Runnable secondRunnable) {
            super(context);
            init(aylaErrorsMessage, positiveMessage, neutralMessage, firstRunnable, secondRunnable);
        }

        /**
         * The message is the text AylaErrors.getError gives for errorCode.
         */
        CustomDialog(@NonNull Context context, int errorCode, int positiveMessage, int neutralMessage, Runnable firstRunnable, Runnable secondRunnable) {
            super(context);
            init(AylaErrors.getError(errorCode), positiveMessage, neutralMessage, firstRunnable, secondRunnable);
        }

        private void init(String message, int positive, int neutral, Runnable firstRunnable, Runnable secondRunnable) {
            setMessage(message);
            setCancelable(false);
            firstClick = firstRunnable;
            secondClick = secondRunnable;

            // The neutral button always maps to index 0 and so runs firstRunnable.
            if (neutral != -1) {
                //For when user hits "no"
                this.setNeutralButton(getString(neutral),
                        (dialog, which) -> {
                            mButtonIndex = 0;
                            handleClick();
                        });
            }

            if (positive != -1) {
                //For when user hits "yes"
                setPositiveButton(getString(positive),
                        (dialog, which) -> {
                            // With both buttons shown, the positive button maps to index 1, which
                            // runs secondClick. Alone, it maps to index 0, which runs
                            // firstClick.
                            mButtonIndex = (neutral != -1) ? 1 : 0;
                            handleClick();
                        });
            }
        }

        /**
         * A null Runnable makes the button just close the dialog with no further action.
         */
        private void handleClick() {
            if (mButtonIndex == 0) {
                if (firstClick == null) return;
                firstClick.run();
            } else {
                if (secondClick == null) return;
                secondClick.run();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an inflater no view is made. Otherwise it inflates the container in which
        // onStart looks up R.id.list_view.
        if (inflater == null) return null;
        return inflater.inflate(R.layout.list_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records the view event under this name through OnyxApplication.
        OnyxApplication.trackView("Device WiFi Setup");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing starts without an attached activity and view, because the list lookup and the
        // permission check need both.
        if (getActivity() == null || getView() == null) return;
        //Reset state before we search for the new device
        mIsNewDeviceSet = false;
        mIsExiting = false;

        // Set the title
        setTitle(R.string.device_setup_actionbar_title);

        // Setup our listview
        mListView = getView().findViewById(R.id.list_view);

        // Setup only begins through this check, either directly or later from
        // onRequestPermissionsResult.
        this.checkLocationPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null || getView() == null) return;

        // Keeps the screen on while this fragment is resumed; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() == null) return;

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideLoading();
        // Stopping ends the session: mIsExiting halts in-flight callbacks and delayed retries, and
        // an existing session is asked to exit.
        exitRegistration(setupContext);
    }

    private void setTitle(int message) {
        if (getActivity() == null) return;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(message);
        }
    }

    public void checkLocationPermissions() {
        if (getActivity() == null) return;

        // Permission is requested only when both fine and coarse location are denied; either one
        // being granted lets setup go ahead.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions();
        } else {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                // With no LocationManager, the flow ends with error 29.
                showErrorAndExitRegistration(null, 29);
            } else {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // The location lookup runs only if GPS or network location is on. Setup starts
                // either way, with 0.0 coordinates if no fix is found.
                if (gpsEnabled || netEnabled) {
                    Criteria criteria = new Criteria();
                    // An empty Criteria sets no requirements, and false lets a disabled provider
                    // be chosen. That provider's last fix goes to onLocationChanged to fill
                    // latitude and longitude.
                    provider = locationManager.getBestProvider(criteria, false);
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null) onLocationChanged(location);
                }
                this.startRegistrationProcess();
            }
        }
    }

    public void requestLocationPermissions() {
        if (getActivity() == null) {
            // Error 28 when there is no activity to request permission from.
            showErrorAndExitRegistration(null, 28);
            return;
        }

        // Both permissions are requested in this order, so onRequestPermissionsResult sees fine
        // location at index 0 and coarse location at index 1.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * Creates a fresh session, clears any list left from an earlier run, and starts the phone-side
     * scan with that session.
     */
    private void startRegistrationProcess() {
        //Start Setup
        setupContext = initSetupContext();

        // Clear adapter
        mListView.setAdapter(null);

        // Load access points
        scanForAccessPoints(setupContext);
    }

    private SetupContext initSetupContext() {
        // Create a new context object to hold the stuff we need for this setup session
        try {
            // Any AylaError from getting the session manager or building the AylaSetup ends the
            // flow with error 10000 and returns null.
            AylaSessionManager asm = MiteNia.sharedInstance().getSessionManager(UTModel.AYLA_SESSION_NAME);
            return new SetupContext(new AylaSetup(MiteNia.sharedInstance().getContext(), asm), createSetupToken());
        } catch (AylaError e) {
            showErrorAndExitRegistration(null, 10000);
            return null;
        }
    }

    private void scanForAccessPoints(SetupContext setupContext) {
        // Three retries allow up to four scan attempts before error 1.
        scanForAccessPoints(setupContext, 3);
    }

    private void scanForAccessPoints(SetupContext setupContext, int retries) {
        // Scan for available access points (filter for Ayla devices)
        if (mIsExiting) return;
        // The loading message is shown again on each attempt. It is hidden when results arrive or
        // when the last attempt fails.
        showLoadingWithMessage(R.string.device_setup_message_searching_for_devices);
        // The predicate keeps only SSIDs that match the device access point pattern, so results
        // holds device access points, not ordinary networks.
        setupContext.setup.scanForAccessPoints(this.TIMEOUT_SECONDS_SHORT, _scanResultfilterPredicate, results -> {
            // Results from the original scan for access points, scanning for available
            // ayla device ssids.
            // results will contain the list of all access points that match the Ayla Access Point SSID Regex
            hideLoading();
            // No match counts as a failed attempt and uses the same budget as an error. Starting
            // at 3, calls run with 3, 2, 1 and 0, and a fourth empty result shows error 1.
            if (results.length == 0) {
                if (retries > 0) {
                    scanForAccessPoints(setupContext, retries - 1);
                } else {
                    showErrorAndExitRegistration(setupContext, 1);
                }
            } else if (results.length == 1) {
                // If we have only one access point available, then jump to connectToAp
                this.connectToAP(setupContext, results[0]);
            } else {
                // We have more than one access point available, so prompt the user to
                // select which access point they want to connect to.
                showAPList(setupContext, results);
            }
        }, error -> {
            // Errors retry without hiding the loading message, so it stays up between attempts.
            if (retries > 0) {
                scanForAccessPoints(setupContext, retries - 1);
            } else {
                hideLoading();
                showErrorAndExitRegistration(setupContext, 1);
            }
        });
    }

    /**
     * Builds eight characters, each from nextInt(10), so every character is a digit from 0 to 9.
     * The device receives this token in connectDeviceToService, and the cloud receives it in
     * confirmDeviceConnected and in registration.
     */
    private String createSetupToken() {
        StringBuilder setupToken = new StringBuilder();
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            for (int i = 0; i < 8; i++) {
                setupToken.append(secureRandom.nextInt(10));
            }
        } catch (NoSuchAlgorithmException e) {
            // If SHA1PRNG is unavailable, the exception is printed and the builder's contents are
            // returned as they stand.
            e.printStackTrace();
        }
        return setupToken.toString();
    }

    /**
     * Used when more than one device access point was found; the title changes to ask for a
     * selection.
     */
    private void showAPList(SetupContext setupContext, final ScanResult[] results) {
        if (mIsExiting) return;
        setTitle(R.string.device_setup_select_thermostat);
        HostScanAdapter adapter = new HostScanAdapter(getActivity());
        // The adapter data is copied from results in the same order, so a tapped position indexes
        // results directly.
        ArrayList<ScanResult> aps = new ArrayList<>(Arrays.asList(results));
        adapter.setData(aps);
        mListView.setAdapter(adapter);
        // A tap disables all rows before connecting, so a second tap can't start another
        // connection.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            ((HostScanAdapter) parent.getAdapter()).setClickEnabled(false);
            this.connectToAP(setupContext, results[position]);
        });
    }

    private void connectToAP(SetupContext setupContext, ScanResult result) {
        // Three retries allow up to four connection attempts before error 1000.
        connectToAP(setupContext, result, 3);
    }

    private void connectToAP(SetupContext setupContext, ScanResult result, int retries) {
        // Connect our phone to the access point
        if (mIsExiting) return;
        showLoadingWithMessage(R.string.device_setup_message_connecting_to_thermostat);
        // Joins the phone to the chosen device access point by SSID, with the 15-second timeout.
        setupContext.setup.connectToNewDevice(result.SSID, TIMEOUT_SECONDS_SHORT, setupDevice -> {
            hideLoading();
            // setupDevice contains the properties of the newly connected device
            setupContext.setupDevice = setupDevice;
            // setupDevice must be stored before moving on, because
            // confirmDeviceToServiceConnection reads its DSN.
            scanDeviceNetworks(setupContext);
        }, error -> {
            if (retries > 0) {
                connectToAP(setupContext, result, retries - 1);
            } else {
                hideLoading();
                showErrorAndExitRegistration(setupContext, 1000);
            }
        });
    }

    private void scanDeviceNetworks(SetupContext setupContext) {
        if (mIsExiting) return;
        // At this point, the phone's connected to the Ayla Device Access Point
        // So, to scan for Access Points from the Ayla Device, we have two commands
        // that must be issued.  startDeviceScanForAccessPoints and fetchDeviceAccessPoints
        showLoadingWithMessage(R.string.device_setup_message_searching_for_networks);
        // The fetch starts only from the start command's success callback. A failure to start ends
        // with error 10000 and is not retried.
        setupContext.setup.startDeviceScanForAccessPoints(response -> fetchDeviceNetworks(setupContext), error -> {
            hideLoading();
            showErrorAndExitRegistration(setupContext, 10000);
        });
    }

    /**
     * Opposite of the phone-side filter: it drops null SSIDs and SSIDs that match the device
     * access point pattern, so only other networks are listed.
     */
    private final AylaPredicate<AylaWifiScanResults.Result> _wifiScanfilterPredicate = result -> result.ssid != null && !result.ssid.matches(Constants.ayla_device_ssid_reg_exp());

    private void fetchDeviceNetworks(SetupContext setupContext) {
        if (mIsExiting) return;
        // Now request the list of available access points that the DEVICE can see.
        setupContext.setup.fetchDeviceAccessPoints(_wifiScanfilterPredicate, result -> {
            hideLoading();
            // At this point, result contains a list of Wifi APs that the Device is aware of,
            // which we show to the user.
            setTitle(R.string.device_setup_select_network);

            // Replaces the access point list with the device's network list; APClick takes over
            // taps and carries the same session.
            AccessPointAdapter adapter = new AccessPointAdapter(getActivity());
            ArrayList<AylaWifiScanResults.Result> aps = new ArrayList<>(Arrays.asList(result.results));
            adapter.setData(aps);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new APClick(setupContext));

        }, error -> {
            // A fetch error ends setup with error 1000, then re-enables rows on whatever adapter
            // is still set.
            hideLoading();
            showErrorAndExitRegistration(setupContext, 1000);
            if (mListView.getAdapter() != null)
                ((SetClickEnabledInterface) mListView.getAdapter()).setClickEnabled(true);
        });
    }

    /**
     * Positive-button handler of the password dialog. It reads the text in R.id.ap_password at
     * click time and sends it with the chosen network.
     */
    private class NetworkPasswordDialogClick implements DialogInterface.OnClickListener {

        private View mView;
        private AylaWifiScanResults.Result mAccessPoint;
        private SetupContext setupContext;

        NetworkPasswordDialogClick(View view, AylaWifiScanResults.Result accessPoint, SetupContext setupContext) {
            mView = view;
            mAccessPoint = accessPoint;
            this.setupContext = setupContext;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the password field's window token before the send step
            // shows its loading message.
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.ap_password).getWindowToken(), 0);

            // Get the AP password and attempt to connect to the network
            connectDeviceToService(setupContext, mAccessPoint, ((EditText) mView.findViewById(R.id.ap_password)).getText().toString());
        }
    }

    private void connectDeviceToService(SetupContext setupContext, AylaWifiScanResults.Result apToConnect, String apPassword) {
        // Three retries allow up to four send attempts.
        connectDeviceToService(setupContext, apToConnect, apPassword, 3);
    }

    private void connectDeviceToService(SetupContext setupContext, AylaWifiScanResults.Result apToConnect, String apPassword, int retries) {
        if (mIsExiting) return;
        // Device is waiting for us to send our access point details to it.
        // So once you know the Access Point SSID and Password, use connectDeviceToService to
        // send this data to the access point
        // NOTE: There is a risk here.  After you send this information to the device, the
        // device attempts to associate with the network.  This means that there's a chance
        // that the SSID or password that you passed is not correct.

        showLoadingWithMessage(R.string.device_setup_message_connecting_to_network);

        // Sends the SSID, the password (null for open networks), the session token and the
        // coordinates to the device, with the 30-second timeout.
        setupContext.setup.connectDeviceToService(
                apToConnect.ssid, // Access Point SSID
                apPassword, // Access Point password
                setupContext.setupToken,    // Token, used later to confirm the device comes up on the cloud
                latitude, longitude, this.TIMEOUT_SECONDS_LONG,
                response -> {
                    hideLoading();
                    // On success, the phone goes back to its previous network, and that step gets
                    // three retries.
                    reconnectToOriginalNetwork(setupContext, 3);
                }, error -> {
                    // A NetworkError is handled like success and moves on to reconnecting.
                    if (error.getErrorType() == AylaError.ErrorType.NetworkError) {
                        reconnectToOriginalNetwork(setupContext, 3);
                    } else if (retries > 0 && !error.getMessage().contains("InvalidKey")) {
                        // Other errors retry after 3 seconds on the current thread's looper,
                        // unless the message contains InvalidKey, which goes straight to error
                        // 4004. For example, with 3 retries, four failures 3 seconds apart end at
                        // 4004.
                        new Handler(Looper.myLooper()).postDelayed(() -> connectDeviceToService(setupContext, apToConnect, apPassword, retries - 1), 3000);
                    } else {
                        hideLoading();
                        showErrorAndExitRegistration(setupContext, 4004);
                    }
                });
    }

    /**
     * Returns the phone to the network it used before joining the device access point.
     */
    private void reconnectToOriginalNetwork( final SetupContext setupContext, int retries ) {
        showLoadingWithMessage( R.string.device_setup_reconnecting_to_original_network);

        setupContext.setup.reconnectToOriginalNetwork( TIMEOUT_SECONDS_SHORT,
                response -> {
                    hideLoading();
                    this.confirmDeviceToServiceConnection(setupContext);
                },
                error -> {
                    hideLoading();
                    // Only timeouts are retried. Any other error, or a timeout with no retries
                    // left, ends with error 4004; starting at 3, this allows four attempts.
                    if (error.getErrorType() == AylaError.ErrorType.Timeout && retries > 0) {
                        reconnectToOriginalNetwork(setupContext, retries - 1);
                    } else {
                        showErrorAndExitRegistration(setupContext, 4004);
                    }
                });
    }

    private void confirmDeviceToServiceConnection(SetupContext setupContext) {
        if (mIsExiting) return;
        // We're back online at this point.  Our device has told us how to
        // reach it on the cloud by passing back DSN.  We now take this DSN and
        // issue a confirmDeviceConnected to the service to confirm that we can see
        // the device as well.
        showLoadingWithMessage(R.string.device_setup_message_connecting_to_cloud);

        // Passes the DSN saved by connectToAP and the session token, with the 30-second timeout.
        setupContext.setup.confirmDeviceConnected(
                TIMEOUT_SECONDS_LONG,
                setupContext.setupDevice.getDsn(),  // the AylaSetupDevice from connect to new device
                setupContext.setupToken,
                response -> {
                    hideLoading();
                    // Both the registration check and the registration itself use the DSN from
                    // setupDevice.
                    checkDeviceAlreadyRegistered(setupContext, setupContext.setupDevice.getDsn());
                }, error -> {
                    hideLoading();
                    ((SetClickEnabledInterface) mListView.getAdapter()).setClickEnabled(true);
                    // A failed confirmation ends with error 3003 after the rows are re-enabled.
                    showErrorAndExitRegistration(setupContext, 3003);
                } );
    }

    private void checkDeviceAlreadyRegistered(SetupContext setupContext, String dsn) {
        if (mIsExiting) return;
        //Check if the device is already registered
        for (AylaDevice tstat : UTModel.sDevices) {
            // A DSN already in UTModel.sDevices skips registration and goes straight to building
            // the model.
            if (tstat.getDsn().equals(dsn)) {
                mRetries = 0;
                //it is, so set up this new device
                setupNewDeviceModel(dsn);
                return;
            }
        }

        //If device not found, register it
        registerDevice(setupContext, dsn);
    }

    /**
     * The path depends on flavor and login. The ONYX flavor asks the user, a local login shows a
     * message that blocks registration, and otherwise registration runs with one retry, so two
     * attempts.
     */
    private void registerDevice(SetupContext setupContext, String dsn) {
        if (ProductFlavor.matches(ProductFlavor.ONYX)) {
            showRegisterAlert(setupContext, dsn);
        } else if (UTModel.isLoggedInLocally) {
            showRegistrationLocalLoginError();
        } else {
            registerDeviceWithRetry(setupContext, dsn, 1);
        }
    }

    /**
     * Asks the user whether to set up the device without registering it or to register it.
     *
     * @param dsn - to be registered
     */
    protected void showRegisterAlert(SetupContext setupContext, String dsn) {
        // Both buttons are shown. The neutral "no" button is index 0 and sets the device up
        // without registering; the positive "yes" button is index 1 and registers with no retries.
        CustomDialog dialog = new CustomDialog(getActivity(),
                1004,
                R.string.dialog_yes,
                R.string.dialog_no,
                () -> {
                    mRetries = 0;
                    setupNewDeviceModel(dsn);
                }, () -> {
            registerDeviceWithRetry(setupContext, dsn, 0);
        });

        openDialog(dialog);
    }

    protected void showRegistrationLocalLoginError() {
        // Single-button dialog: its button runs the first Runnable, which publishes mModel and
        // moves on without registering.
        CustomDialog dialog = new CustomDialog(getActivity(),
                getString(R.string.error_logged_in_locally_and_cant_register),
                R.string.dialog_positive_button,
                -1,
                () -> {
                    UTModel.setModel(mModel);
                    showNextViewController();
                }, null);

        openDialog(dialog);
    }

    private void registerDeviceWithRetry(SetupContext setupContext, String dsn, int retries) {
        if (mIsExiting) return;
        showLoadingWithMessage(R.string.device_setup_message_registering_thermostat);
        //Manual Carrier Registration
        AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
        // The candidate carries the DSN and the same setup token sent to the device, and uses the
        // APMode registration type.
        candidate.setDsn(dsn);
        candidate.setSetupToken(setupContext.setupToken);  // Token sent to the device when connecting it to the service
        candidate.setRegistrationType(AylaDevice.RegistrationType.APMode);
        MiteNia.sharedInstance()
                .getSessionManager(UTModel.AYLA_SESSION_NAME)
                .getDeviceManager()
                .getAylaRegistration()
                .registerCandidate(candidate, response -> {
                    hideLoading();
                    handleRegistrationComplete(dsn);
                }, error -> {
                    // Each failure retries at once, with no delay, until retries reaches 0.
                    if (retries > 0) {
                        registerDeviceWithRetry(setupContext, dsn, retries - 1);
                    } else {
                        hideLoading();
                        // The final failure offers a choice. "Retry" (positive, index 1) tries
                        // once more with no retries; the negative button (neutral, index 0)
                        // returns to the root screen.
                        CustomDialog dialog = new CustomDialog(getActivity(),
                                1015,
                                R.string.dialog_retry,
                                R.string.dialog_negative_button,
                                this::popToRootViewController,
                                () -> registerDeviceWithRetry(setupContext, dsn, 0));
                        openDialog(dialog);
                    }
                });
    }

    /**
     * Only a registration made here records the DSN. The already-registered and skip paths go to
     * setupNewDeviceModel without it.
     */
    private void handleRegistrationComplete(String dsn) {
        mRetries = 0;
        storeDsnInSharedPreferencesForServiceSetupCheck(dsn);
        setupNewDeviceModel(dsn);
    }

    private void storeDsnInSharedPreferencesForServiceSetupCheck(String dsn) {
        if (getActivity() == null) return;
        // Stores true under the DSN as key in a private preferences file; a repeated DSN
        // overwrites the same key.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.zendara.Connect", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(dsn, true);
        editor.apply();
    }

    private void showErrorAndExitRegistration(final SetupContext setupContext, int errorCode) {
        // Built for code 1000, then setMessage replaces the text with the one for errorCode.
        // setupContext may be null for failures that happen before a session exists.
        CustomDialog dialog = new CustomDialog(getActivity(),
                1000,
                R.string.dialog_positive_button,
                -1,
                null, null);
        dialog.setMessage(AylaErrors.getError(errorCode));
        // Dismissing the dialog pops back to the "device_setup" entry.
        dialog.setOnDismissListener(dialogInterface -> popBackTo("device_setup"));
        openDialog(dialog);
        // Runs at once, not on dismiss, so pending work stops while the dialog is still showing.
        exitRegistration(setupContext);
    }

    private void exitRegistration(SetupContext setupContext) {
        // The flag is set before the null check, so failures without a session also stop later
        // steps; the exit result is ignored either way.
        mIsExiting = true;
        if (setupContext == null) return;
        setupContext.setup.exitSetup(response -> { /* success */ }, error -> { });
    }

    private void setupNewDeviceModel(String dsn) {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        // We now have the DSN of our newly setup device and it's registered on the cloud.
        // So, look through the list of devices to make sure our device is in the list.
        AylaDeviceManager deviceManager = MiteNia.sharedInstance().getSessionManager(UTModel.AYLA_SESSION_NAME).getDeviceManager();
        // If the DSN is missing, the search repeats after 10 seconds, while the device list catches
        // up, up to mMaxRetries times, then shows error 4000.
        for (AylaDevice aylaDevice : deviceManager.getDevices()) {
            // Matches by DSN in the device manager's current list, fills a fresh model from that
            // device, and moves on to caching properties.
            if (aylaDevice.getDsn().equals(dsn)) {
                UTTStatModel model = getModel();
                model.initWithDevice(aylaDevice);
                mModel = model;
                mRetries = 0;
                cacheNewDeviceProperties();
                return;
            }
        }
        // Couldn't find our new device, try again
        if (mRetries < mMaxRetries) {
            mRetries++;
            // Retries on the main looper after 10 seconds; a session that has exited in the
            // meantime is not resumed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!mIsExiting) setupNewDeviceModel(dsn);
            }, 10000);
        } else {
            hideLoading();
            // After 6 failed lookups, about a minute of 10-second waits, the single-button dialog
            // for code 4000 returns to the root screen.
            CustomDialog dialog = new CustomDialog(getActivity(),
                    4000,
                    R.string.dialog_positive_button,
                    -1,
                    this::popToRootViewController,
                    null);
            openDialog(dialog);
        }
    }

    private void cacheNewDeviceProperties() {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        // Passes null as the property list, where confirmNewDeviceProperties passes
        // mModel.allProperties(). Failures retry at once, with no delay, up to mMaxRetries before
        // error 4002.
        mModel.cacheAllDevicePropertiesValidateRequiredProperties(null,
                    new AylaHandler(this).setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            mRetries = 0;
                            refreshNewDevice();
                        }
                    }).setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            if (mRetries < mMaxRetries) {
                                mRetries++;
                                cacheNewDeviceProperties();
                            } else {
                                hideLoading();
                                openDialog(new CustomDialog(getActivity(),
                                        4002,
                                        R.string.dialog_positive_button,
                                        -1,
                                        () -> popToRootViewController(),
                                        null));
                            }
                        }
                    })
            );
    }

    private void refreshNewDevice() {
        //Show something to the user
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        // Set Con2ACS to 2 on the device.
        AylaDatapoint<Integer> cn2acsDatapoint = new AylaDatapoint<>(2);
        // Writes the value 2 to the Con2ACS property; success resets the shared counter and moves
        // on to confirmation.
        mModel.setProperty(mModel.Con2ACS, cn2acsDatapoint, new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                mRetries = 0;
                confirmNewDeviceProperties();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                // Failures retry at once, up to mMaxRetries. In the final dialog, "retry" (index
                // 1) resets both counters and starts again, and the negative button (index 0)
                // returns to the root screen.
                if (mRetries < mMaxRetries) {
                    mRetries++;
                    refreshNewDevice();
                } else {
                    hideLoading();
                    openDialog(new CustomDialog(getActivity(),
                            4003,
                            R.string.dialog_retry,
                            R.string.dialog_negative_button,
                            () -> popToRootViewController(),
                            () -> {
                                mRetries = 0;
                                mConfirmNewDeviceRetries = 0;
                                refreshNewDevice();
                            }));
                }
            }
        }));
    }

    /**
     * Re-caches all of the model's properties with validation, under two nested retry levels.
     */
    private void confirmNewDeviceProperties() {
        //Show something to user
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);

        mModel.cacheAllDevicePropertiesValidateRequiredProperties(mModel.allProperties(),
                        new AylaHandler(this).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                // On success, the dialog's single button runs
                                // showNextViewController.
                                openDialog(new CustomDialog(getActivity(),
                                        getString(R.string.device_setup_registration_successful),
                                        R.string.dialog_positive_button,
                                        -1,
                                        () -> showNextViewController(),
                                        null));
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                // Up to 6 re-reads run 10 seconds apart. After that, mRetries is
                                // reset and the flow goes back through refreshNewDevice, at most 3
                                // times. In the worst case that is 4 rounds of 7 reads, and each
                                // round's write is also allowed 6 retries.
                                if (mRetries < mMaxRetries) {
                                    mRetries++;
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> confirmNewDeviceProperties(), 10000);
                                } else if (mConfirmNewDeviceRetries < mMaxConfirmNewDeviceRetries) {
                                   mConfirmNewDeviceRetries++;
                                   mRetries = 0;
                                   refreshNewDevice();
                                } else {
                                    hideLoading();
                                    // "Continue" is the positive button, index 1, which resets
                                    // both counters and writes Con2ACS again; the negative button,
                                    // index 0, returns to the root screen.
                                    openDialog(new CustomDialog(getActivity(),
                                            getString(R.string.device_setup_registration_unsuccessful),
                                            R.string.dialog_continue,
                                            R.string.dialog_negative_button,
                                            () -> popToRootViewController(),
                                            () -> {
                                                mRetries = 0;
                                                mConfirmNewDeviceRetries = 0;
                                                refreshNewDevice();
                                            }));
                                }
                            }
                        })
                );
    }

    protected void popToRootViewController() {
        if (getActivity() == null) return;
        // Pop back to ensure we don't register again
        if (!Util.isTablet(getActivity())) {
            // Phones pop back to the "device_list" entry and tablets to "device_root".
            this.popBackTo("device_list");
        } else {
            this.popBackTo("device_root");
        }
    }

    /*
     * Shows the next view in the chain, services only for Carrier Registration.
     */
    protected void showNextViewController() {
        // Both branches first pop back to "device_list" and publish mModel through
        // UTModel.setModel before opening the next screen.
        if (ProductFlavor.matches(ProductFlavor.TOTALINE)) {
            DeviceFragmentAbstract serviceFragment = new DeviceServiceEditFragment();
            //Set the passed in property to true since this thermostat has just been registered and you should be able to edit info,
            //upon successful registration
            Bundle args = new Bundle();
            args.putBoolean("registering_device", true);
            serviceFragment.setArguments(args);

            //Pop back to the device list
            this.popBackTo("device_list");

            //Open the service view to add key information
            UTModel.setModel(mModel);
            this.openFragment(serviceFragment, "device_service_edit", false);
        } else {
            // Pop back to the device list
            this.popBackTo("device_list");

            // Open the device root
            UTModel.setModel(mModel);
            this.openFragment(this.getDeviceRootFragment(), "device_root", false);
        }
    }

    /**
     * Supplies the screen that showNextViewController opens for flavors other than TOTALINE.
     */
    public Fragment getDeviceRootFragment() {
        return new DeviceRootFragment();
    }

    /**
     * Each call asks FlavorConstants for a model for the current activity; setupNewDeviceModel
     * then fills it from the device it found.
     */
    public UTTStatModel getModel() {
        return FlavorConstants.getDeviceModel(this.getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Either requested permission, fine or coarse location, is enough, as in
            // checkLocationPermissions.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Starts directly and skips the location lookup in checkLocationPermissions, so
                // the coordinates stay 0.0 unless an earlier fix set them.
                this.startRegistrationProcess();
            } else {
                // A denial, or an empty result from an interrupted request, ends with error 29.
                showErrorAndExitRegistration(null, 29);
            }
        }
    }

    /**
     * Timeouts in seconds: 30 for sending credentials and confirming on the cloud, 15 for
     * scanning, joining the access point and reconnecting.
     */
    final int TIMEOUT_SECONDS_LONG = 30;
    final int TIMEOUT_SECONDS_SHORT = 15;

    @Override
    public void onLocationChanged( Location location ) {
        // Overwrites the coordinates later sent to the device; the most recent call wins.
        latitude = location.getLatitude();  // grab the device latitude
        longitude = location.getLongitude(); // grab the device longitude
    }

    /**
     * The remaining listener callbacks have no effect.
     */
    @Override
    public void onStatusChanged( String provider, int status, Bundle extras ) { }

    @Override
    public void onProviderEnabled( String provider ) { }

    @Override
    public void onProviderDisabled( String provider ) { }

    /**
     * Checks the phone's scan results against the device access point pattern; null SSIDs are
     * rejected before matching.
     */
    private final AylaPredicate<ScanResult> _scanResultfilterPredicate = result -> result.SSID != null && result.SSID.matches(Constants.ayla_device_ssid_reg_exp());

    /**
     * Tap handler for the device's network list. It disables all rows, then either asks for a
     * password or, for open networks, sends the network at once.
     */
    private class APClick implements ListView.OnItemClickListener {
        SetupContext setupContext;

        APClick(SetupContext setupContext) {
            this.setupContext = setupContext;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View targetView, int position, long id) {
            ((AccessPointAdapter) adapterView.getAdapter()).setClickEnabled(false);
            // Get the selected access point
            AylaWifiScanResults.Result accessPoint = (AylaWifiScanResults.Result) adapterView.getAdapter().getItem(position);

            // Prompt for password for secured APs
            if (!accessPoint.security.equals("None")) {
                // Any security value other than the literal "None" gets a password dialog, whose
                // label is formatted with the security type.
                View dialogView = LayoutInflater.from(DeviceSetupWifiListFragment.this.getContext())
                        .inflate(R.layout.device_setup_wifi_list_dialog, null, false);
                String message = new Formatter()
                        .format(DeviceSetupWifiListFragment.this.getString(R.string.device_setup_wifi_list_password), accessPoint.security)
                        .toString();
                ((TextView) dialogView.findViewById(R.id.ap_password_label)).setText(message);

                if (getActivity() == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialogView);
                // Cancelling or the negative button re-enables rows so another network can be
                // picked; only the positive button goes on to connect.
                builder.setOnCancelListener(dialog -> ((AccessPointAdapter) adapterView.getAdapter()).setClickEnabled(true));
                builder.setNegativeButton(DeviceSetupWifiListFragment.this.getString(R.string.dialog_negative_button),
                        (dialog, which) -> ((AccessPointAdapter) adapterView.getAdapter()).setClickEnabled(true));
                builder.setPositiveButton(DeviceSetupWifiListFragment.this.getString(R.string.dialog_positive_button),
                        new NetworkPasswordDialogClick(dialogView, accessPoint, setupContext));
                openDialog(builder);
            } else {
                DeviceSetupWifiListFragment.this.hideKeyboard();
                // Open networks send a null password.
                connectDeviceToService(setupContext, accessPoint, null);
            }
        }
    }
}
