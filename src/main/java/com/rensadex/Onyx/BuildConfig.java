package com.rensadex.Onyx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zendara.Connect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carrier_cml";
  public static final int VERSION_CODE = 4321;
  public static final String VERSION_NAME = "1.5.0";
}
