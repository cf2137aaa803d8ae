package com.rensadex.Onyx;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.error.PreconditionError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Application class that initializes the Ayla SDK and holds the Google Analytics tracker
 * shared across the app's activities and fragments.
 */
public class OnyxApplication extends Application {
    
    /*
     * Google Analytics configuration values.
     */
    
    // Data dispatch period in seconds.
    private static final int GOOGLE_ANALYTICS_DISPATCH_PERIOD = 20;

    public static final String SHARED_PREFERENCES = "com.zendara.Connect";
    public static final String PREF_SERVICE_TYPE = "ayla_service_type";

    private static boolean mAppVisible = false;

    private static GoogleAnalytics sGoogleAnalytics;
    private static Tracker sGoogleAnalyticsTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        Constants.init(this);
        AylaSystemSettings systemSettings = new AylaSystemSettings();
        systemSettings.defaultNetworkTimeoutMs = FlavorConstants.defaultAylaRequestTimeout();
        systemSettings.appId = Constants.ayla_app_id();
        systemSettings.appSecret = Constants.ayla_app_secret();
        systemSettings.context = this;
        systemSettings.serviceLocation = AylaSystemSettings.ServiceLocation.USA;
        systemSettings.allowOfflineUse = false;
        systemSettings.allowLANConnectionToSharedDevices = false;

        // Properties to poll for each device.
        systemSettings.deviceDetailProvider = (AylaDevice device) -> {
            ArrayList<String> result = FlavorConstants.getDeviceModel(getBaseContext()).polledProperties();
            return result.toArray(new String[result.size()]);
        };

        // Set the default, then check for a service type preference (saved from previous sessions)
        systemSettings.serviceType = AylaSystemSettings.ServiceType.Field;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        switch(prefs.getInt(PREF_SERVICE_TYPE, 1)) {
            case 0: systemSettings.serviceType = AylaSystemSettings.ServiceType.Development; break;
            case 1: systemSettings.serviceType = AylaSystemSettings.ServiceType.Field; break;
        }

        // Initialize the root Ayla Networks SDK.
        MiteNia.initialize(systemSettings);

        // File logging
        try {
            AylaLog.initAylaLog("OSAyla",
                    getFilesDir().getAbsolutePath(),
                    "AylaLog", AylaLog.LogLevel.Debug, AylaLog.LogLevel.Error);
        } catch (PreconditionError e) {
            e.printStackTrace();
        }

        // Tell the app when the phone joins a thermostat's Wi-Fi network.
        registerReceiver(new WifiStateReceiver(this), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // Google Analytics
        sGoogleAnalytics = GoogleAnalytics.getInstance(this);
        sGoogleAnalytics.setLocalDispatchPeriod(GOOGLE_ANALYTICS_DISPATCH_PERIOD);
        sGoogleAnalyticsTracker = sGoogleAnalytics.newTracker(Constants.ga_prod_id());
    }

    /**
     * Track a screen view.
     */
    public static void trackView(String screen) {
        Tracker t = sGoogleAnalyticsTracker;
        t.setScreenName(screen);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static boolean isVisible() {
        return mAppVisible;
    }

    public static void setAppVisible(boolean visible) {
        mAppVisible = visible;
    }
}
