// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaSessionManager.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * A signed-in session, opened by AylaLoginManager.signIn under a name.
 */
public class AylaSessionManager {
    private final String mName;
    final String accessToken;
    private final AylaDeviceManager mDeviceManager;

    AylaSessionManager(String name, String email, String accessToken) {
        mName = name;
        this.accessToken = accessToken;
        mDeviceManager = new AylaDeviceManager(email);
    }

    public AylaDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Signs out and ends the session; its devices are forgotten.
     */
    public AylaAPIRequest shutDown(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            close();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    void close() {
        MiteNia.sharedInstance().sessions.remove(mName, this);
        StubCloud.signOut(accessToken);
        mDeviceManager.shutDown();
    }
}
