package com.symeto.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.symeto.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 5000;
  public static final String VERSION_NAME = "0.5.0";
}
