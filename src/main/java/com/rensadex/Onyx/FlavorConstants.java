/*
 * Holds flavor-specific values: the role container, a factory for this flavor's device model, and
 * the default request timeout.
 */
package com.rensadex.Onyx;

import android.content.Context;

import com.zendara.Connect.OnyxCML.Models.CCRole;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Models.UTRole;

public class FlavorConstants {

    public static final UTRole roleContainer = new CCRole();

    public static CCTStatModel getDeviceModel(Context context) {
        return new CCTStatModel(context);
    }

    public static int defaultAylaRequestTimeout() {
        return 15000;
    }
}
