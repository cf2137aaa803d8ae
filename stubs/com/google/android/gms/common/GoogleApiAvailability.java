// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability:
// a phone with Play services.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used on this phone.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
