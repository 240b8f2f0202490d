package com.soldavo.cloudcompanion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldavo.cloudcmp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloudcompanion";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.9.1";
}
