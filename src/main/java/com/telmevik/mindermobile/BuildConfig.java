package com.telmevik.mindermobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telmevik.mindermobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.75";
  public static final int VERSION_CODE = 116;
}
