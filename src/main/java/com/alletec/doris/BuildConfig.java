package com.alletec.doris;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alletec.doris";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String LIBRARY_NAME = "ExoDoris";
  // Field from default config.
  public static final String VELNODEX_VERSION_NAME = "3.8.1";
  // Field from default config.
  public static final String IMA_VERSION_NAME = "3.31.0";
  // Field from default config.
  public static final int RELEASE_VERSION_CODE = 31006;
  // Field from default config.
  public static final String RELEASE_VERSION_NAME = "3.10.6";
}
