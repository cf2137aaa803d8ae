// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaDeviceManager.
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.change.ListChange;
import com.mitenia.aylasdk.error.AylaError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices of a session. Once signed in it loads the user's devices (owned and shared) with the
 * properties the settings' device detail provider names, goes Ready and tells its listeners.
 */
public class AylaDeviceManager {
    public enum DeviceManagerState {
        Uninitialized, FetchingDevices, Ready, Error, Shutdown
    }

    public interface DeviceManagerListener {
        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);

        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);

        void deviceListChanged(ListChange change);

        void deviceManagerError(AylaError error);
    }

    private final String mEmail;
    private DeviceManagerState mState = DeviceManagerState.Uninitialized;
    private final List<AylaDevice> mDevices = new ArrayList<>();
    private final List<DeviceManagerListener> mListeners = new ArrayList<>();
    private final AylaRegistration mRegistration = new AylaRegistration(this);

    AylaDeviceManager(String email) {
        mEmail = email;
    }

    public DeviceManagerState getState() {
        return mState;
    }

    public List<AylaDevice> getDevices() {
        return new ArrayList<>(mDevices);
    }

    public void addListener(DeviceManagerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DeviceManagerListener listener) {
        mListeners.remove(listener);
    }

    public AylaRegistration getAylaRegistration() {
        return mRegistration;
    }

    private List<DeviceManagerListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private void setState(DeviceManagerState state) {
        DeviceManagerState old = mState;
        mState = state;
        for (DeviceManagerListener listener : listeners()) {
            listener.deviceManagerStateChanged(old, state);
        }
    }

    void start() {
        setState(DeviceManagerState.FetchingDevices);
        StubCloud.post(() -> {
            if (mState != DeviceManagerState.FetchingDevices) {
                return;
            }
            if (!StubCloud.online()) {
                AylaError error = new AylaError(AylaError.ErrorType.NetworkError, "The Internet connection appears to be offline.");
                setState(DeviceManagerState.Error);
                for (DeviceManagerListener listener : listeners()) {
                    listener.deviceManagerInitFailure(error, DeviceManagerState.FetchingDevices);
                }
                return;
            }
            for (StubCloud.Device device : StubCloud.devicesOf(mEmail)) {
                mDevices.add(newDevice(device));
            }
            setState(DeviceManagerState.Ready);
            for (DeviceManagerListener listener : listeners()) {
                listener.deviceManagerInitComplete(new HashMap<>());
            }
        });
    }

    private AylaDevice newDevice(StubCloud.Device device) {
        AylaDevice aylaDevice = new AylaDevice(device, mEmail);
        AylaSystemSettings.DeviceDetailProvider provider = MiteNia.sharedInstance().getSystemSettings().deviceDetailProvider;
        aylaDevice.load(provider != null ? provider.getManagedPropertyNames(aylaDevice)
                : device.props.keySet().toArray(new String[0]));
        return aylaDevice;
    }

    /**
     * A device newly registered to the user joins the list.
     */
    AylaDevice add(StubCloud.Device device) {
        AylaDevice aylaDevice = newDevice(device);
        mDevices.add(aylaDevice);
        for (DeviceManagerListener listener : listeners()) {
            listener.deviceListChanged(new ListChange());
        }
        return aylaDevice;
    }

    String getEmail() {
        return mEmail;
    }

    void shutDown() {
        setState(DeviceManagerState.Shutdown);
        for (AylaDevice device : mDevices) {
            device.shutDown();
        }
        mDevices.clear();
        mListeners.clear();
    }
}
