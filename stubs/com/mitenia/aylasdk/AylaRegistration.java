// Stand-in for the cloud SDK's device registration (returned by AylaDeviceManager.getAylaRegistration).
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.setup.AylaRegistrationCandidate;

/**
 * Registers a set-up device to the signed-in user.
 */
public class AylaRegistration {
    private final AylaDeviceManager mDeviceManager;

    AylaRegistration(AylaDeviceManager deviceManager) {
        mDeviceManager = deviceManager;
    }

    /**
     * The device is in the device manager's list before the answer comes.
     */
    public AylaAPIRequest registerCandidate(AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> listener,
                                            ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener,
                () -> mDeviceManager.add(StubCloud.register(mDeviceManager.getEmail(), candidate)));
    }
}
