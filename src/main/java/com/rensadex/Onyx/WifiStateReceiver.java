package com.rensadex.Onyx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reacts to Wi-Fi state changes
 */
public class WifiStateReceiver extends BroadcastReceiver
{
    Context mContext;
    static final String TSTAT_WIFI_CONNECTION     = "com.rensadex.Onyx.TSTAT_WIFI_CONNECTION";

    public WifiStateReceiver(Context context)
    {
        super();
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        WifiInfo wifiInfo = intent.getExtras().getParcelable("wifiInfo");
        if (wifiInfo == null) {
            // We don't have any info about the new Wi-Fi network
            return;
        }

        // Only react when connected to a thermostat's own Wi-Fi network
        String ssid = wifiInfo.getSSID();
        if (!ssid.matches(Constants.ayla_device_ssid_reg_exp_quotes())) {
            return;
        }

        if (!OnyxApplication.isVisible()) {
            // Send an intent to restart the application
            Intent reopenIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            reopenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            reopenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(reopenIntent);
            OnyxApplication.setAppVisible(true);
        }
        else {
            // Notify the visible app about the thermostat Wi-Fi connection
            Intent statIntent = new Intent(TSTAT_WIFI_CONNECTION);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(statIntent);
        }
    }
}
