package com.lanvovia.scanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.scanmatrixpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.1.5";
  public static final Boolean IS_PLAY_STORE = false;
}
