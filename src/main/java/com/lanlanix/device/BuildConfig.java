package com.lanlanix.device;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lanlanix.device";
  public static final String BUILD_TYPE = "release";
}
