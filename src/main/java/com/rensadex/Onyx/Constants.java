package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.Resources;

/**
 * App settings (cloud app id and secret, analytics id, e-mail templates, supported models and the
 * thermostat access-point name pattern). They ship in res/values/constants.xml and are read once
 * by init(), which must run before any accessor is used.
 */
public class Constants {

    private static String sAppId;
    private static String sAppSecret;
    private static String sGaProdId;
    private static String sEmailTemplateId;
    private static String sEmailSubject;
    private static String sEmailTemplateIdPassword;
    private static String sEmailSubjectPassword;
    private static String[] sSupportedOemModels;
    private static String sDeviceSsidRegExp;
    private static String sDeviceSsidRegExpQuotes;

    public static void init(Context context) {
        Resources res = context.getResources();
        sAppId = res.getString(R.string.ayla_app_id);
        sAppSecret = res.getString(R.string.ayla_app_secret);
        sGaProdId = res.getString(R.string.ga_prod_id);
        sEmailTemplateId = res.getString(R.string.ayla_email_template_id);
        sEmailSubject = res.getString(R.string.ayla_email_subject);
        sEmailTemplateIdPassword = res.getString(R.string.ayla_email_template_id_password);
        sEmailSubjectPassword = res.getString(R.string.ayla_email_subject_password);
        sSupportedOemModels = res.getStringArray(R.array.ayla_supported_oem_model_list);
        sDeviceSsidRegExp = res.getString(R.string.ayla_device_ssid_reg_exp);
        sDeviceSsidRegExpQuotes = res.getString(R.string.ayla_device_ssid_reg_exp_quotes);
    }

    public static String ayla_app_id() {
        return sAppId;
    }

    public static String ayla_app_secret() {
        return sAppSecret;
    }

    public static String ga_prod_id() {
        return sGaProdId;
    }

    public static String ayla_email_template_id() {
        return sEmailTemplateId;
    }

    public static String ayla_email_subject() {
        return sEmailSubject;
    }

    public static String ayla_email_template_id_password() {
        return sEmailTemplateIdPassword;
    }

    public static String ayla_email_subject_password() {
        return sEmailSubjectPassword;
    }

    public static String[] ayla_supported_oem_model_list() {
        return sSupportedOemModels;
    }

    /**
     * Pattern of a thermostat's access-point name, as in a Wi-Fi scan result.
     */
    public static String ayla_device_ssid_reg_exp() {
        return sDeviceSsidRegExp;
    }

    /**
     * Same pattern wrapped in double quotes, as WifiInfo.getSSID() reports the current network.
     */
    public static String ayla_device_ssid_reg_exp_quotes() {
        return sDeviceSsidRegExpQuotes;
    }
}
