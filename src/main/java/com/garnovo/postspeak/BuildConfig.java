package com.garnovo.postspeak;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnovo.postspeak";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mainland";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  public static final String DISTRIBUTION_CHANNEL = "mainland";
}
