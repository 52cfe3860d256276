package com.jaltalor.shipx.usdkcn.production.externalproduction;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltalor.shipx.usdkcn.production.externalproduction";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 60562;
  public static final String VERSION_NAME = "1.1.0";
}
