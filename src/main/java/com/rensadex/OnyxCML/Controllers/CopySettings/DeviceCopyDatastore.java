/*
 * Holds the copy-settings flow's shared state in static fields: the source device wrapped for
 * copying, the candidate target devices, and the bit mask of chosen settings. init starts a
 * session with an empty mask, and clear drops both references and resets the mask.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceCopyWrapper;

import java.util.ArrayList;

public class DeviceCopyDatastore {

    public static AylaDeviceCopyWrapper device;
    public static ArrayList<AylaDevice> availableDevices;
    public static int selectedSettings;

    public static void init(AylaDevice device, ArrayList<AylaDevice> availableDevices) {
        DeviceCopyDatastore.device = new AylaDeviceCopyWrapper(device);
        DeviceCopyDatastore.availableDevices = availableDevices;
        DeviceCopyDatastore.selectedSettings = 0;
    }

    public static void clear() {
        DeviceCopyDatastore.device = null;
        DeviceCopyDatastore.availableDevices = null;
        DeviceCopyDatastore.selectedSettings = 0;
    }
}
