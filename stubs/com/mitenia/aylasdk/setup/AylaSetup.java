// Stand-in for the cloud SDK's Wi-Fi setup com.mitenia.aylasdk.setup.AylaSetup, run against the
// stand-in cloud's thermostats.
package com.mitenia.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.StubCloud;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.PreconditionError;
import com.mitenia.aylasdk.util.AylaPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi setup of a new device: the phone finds the device's access point and joins it, the device
 * lists the networks it sees and is sent the home network and its password, then the service
 * confirms the device checked in with the setup token.
 */
public class AylaSetup {
    /** DSN of the device whose access point the phone has joined, or null. */
    private String mJoinedDsn;

    public AylaSetup(Context context, AylaSessionManager sessionManager) throws AylaError {
        if (sessionManager == null) {
            throw new PreconditionError("Wi-Fi setup needs a signed-in session");
        }
    }

    private String joined() {
        if (mJoinedDsn == null) {
            throw new PreconditionError("The phone is not connected to a device's access point");
        }
        return mJoinedDsn;
    }

    /**
     * The phone's own Wi-Fi scan, filtered.
     */
    public AylaAPIRequest scanForAccessPoints(int timeoutInSeconds, AylaPredicate<ScanResult> filter,
                                              Response.Listener<ScanResult[]> listener, ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            List<ScanResult> found = new ArrayList<>();
            for (StubCloud.Net net : StubCloud.phoneScan()) {
                ScanResult result = new ScanResult();
                result.SSID = net.ssid;
                result.level = net.signal;
                result.capabilities = "None".equals(net.security) ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
                if (filter == null || filter.test(result)) {
                    found.add(result);
                }
            }
            return found.toArray(new ScanResult[0]);
        });
    }

    /**
     * Joins the device's access point and reads the device's DSN.
     */
    public AylaAPIRequest connectToNewDevice(String ssid, int timeoutInSeconds, Response.Listener<AylaSetupDevice> listener,
                                             ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            String dsn = StubCloud.setupDeviceWithAp(ssid);
            if (dsn == null) {
                throw new AylaError(AylaError.ErrorType.Timeout, "Timed out joining " + ssid);
            }
            mJoinedDsn = dsn;
            return new AylaSetupDevice(dsn);
        });
    }

    public AylaAPIRequest startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                         ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            joined();
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    /**
     * The networks the device sees, filtered.
     */
    public AylaAPIRequest fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter,
                                                  Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            List<AylaWifiScanResults.Result> found = new ArrayList<>();
            for (StubCloud.Net net : StubCloud.networksSeenBy(joined())) {
                AylaWifiScanResults.Result result = new AylaWifiScanResults.Result();
                result.ssid = net.ssid;
                result.signal = net.signal;
                result.security = net.security;
                if (filter == null || filter.test(result)) {
                    found.add(result);
                }
            }
            AylaWifiScanResults results = new AylaWifiScanResults();
            results.results = found.toArray(new AylaWifiScanResults.Result[0]);
            return results;
        });
    }

    /**
     * Sends the home network and its password (null for an open one) to the device, which joins it
     * and checks in with the service; a wrong password fails with "InvalidKey".
     */
    public AylaAPIRequest connectDeviceToService(String ssid, String password, String setupToken, Double latitude,
                                                 Double longitude, int timeoutInSeconds,
                                                 Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                 ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> {
            StubCloud.joinNetwork(joined(), ssid, password, setupToken);
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest reconnectToOriginalNetwork(int timeoutInSeconds,
                                                     Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                     ErrorListener errorListener) {
        return StubCloud.answerLocal(listener, errorListener, () -> new AylaAPIRequest.EmptyResponse());
    }

    /**
     * Asks the service whether the device checked in with the setup token.
     */
    public AylaAPIRequest confirmDeviceConnected(int timeoutInSeconds, String dsn, String setupToken,
                                                 Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            if (!StubCloud.checkedIn(dsn, setupToken)) {
                throw new AylaError(AylaError.ErrorType.Timeout, "Timed out waiting for device " + dsn + " to connect to the service");
            }
            return new AylaSetupDevice(dsn);
        });
    }

    /**
     * Leaves the device's access point; safe at any step.
     */
    public void exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        StubCloud.answerLocal(listener, errorListener, () -> {
            mJoinedDsn = null;
            return new AylaAPIRequest.EmptyResponse();
        });
    }
}
