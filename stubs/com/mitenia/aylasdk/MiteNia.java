// Stand-in for the cloud SDK's entry point com.mitenia.aylasdk.MiteNia.
package com.mitenia.aylasdk;

import android.content.Context;

import com.google.gson.Gson;
import com.mitenia.aylasdk.util.ServiceUrls;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's singleton: settings, the login manager and the named sessions.
 */
public class MiteNia {
    private static MiteNia sInstance;

    private final AylaSystemSettings mSettings;
    private final AylaLoginManager mLoginManager = new AylaLoginManager();
    private final Gson mGson = new Gson();
    final Map<String, AylaSessionManager> sessions = new HashMap<>();
    private AylaSessionManager mLastSession;

    private MiteNia(AylaSystemSettings settings) {
        mSettings = settings;
    }

    /**
     * Starts (or restarts) the SDK. A new settings object, as at each start of the app, also
     * reloads the stand-in cloud's starting world (StubCloud.reset); handing the same settings
     * back, as when the service type is switched, keeps it.
     */
    public static void initialize(AylaSystemSettings settings) {
        if (sInstance == null || sInstance.mSettings != settings) {
            StubCloud.reset();
        }
        sInstance = new MiteNia(settings);
    }

    public static MiteNia sharedInstance() {
        return sInstance;
    }

    public AylaLoginManager getLoginManager() {
        return mLoginManager;
    }

    public AylaSessionManager getSessionManager(String name) {
        return sessions.get(name);
    }

    public AylaSystemSettings getSystemSettings() {
        return mSettings;
    }

    public Context getContext() {
        return mSettings.context;
    }

    public Gson getGson() {
        return mGson;
    }

    public String getServiceUrl(ServiceUrls.CloudService service, String path) {
        String host = mSettings.serviceType == AylaSystemSettings.ServiceType.Development ? "ads-dev" : "ads-field";
        return "https://" + host + ".mitenia.example/" + path;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    void openSession(String name, String email, String accessToken) {
        AylaSessionManager old = sessions.get(name);
        if (old != null) {
            old.close();
        }
        AylaSessionManager session = new AylaSessionManager(name, email, accessToken);
        sessions.put(name, session);
        mLastSession = session;
        session.getDeviceManager().start();
    }

    /**
     * The access token sent with REST requests: that of the latest session still open.
     */
    String accessToken() {
        return mLastSession != null && sessions.containsValue(mLastSession) ? mLastSession.accessToken : null;
    }
}
