/*
 * Holds the build flavor names as string constants and tests whether the current build's
 * BuildConfig.FLAVOR equals a given one.
 */
package com.rensadex.Onyx;

public class ProductFlavor {
    public static String ONYX = "onyx";
    public static String ONYX_CML= "onyx_cml";
    public static String CARRIER_CML = "carrier_cml";
    public static String FAST = "fast";
    public static String MIZCO = "mizco";
    public static String TOTALINE = "totaline";

    public static boolean matches(String flavor) {
        return (BuildConfig.FLAVOR.equals(flavor));
    }
}
