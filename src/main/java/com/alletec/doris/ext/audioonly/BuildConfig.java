package com.alletec.doris.ext.audioonly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alletec.doris.ext.audioonly";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_NAME = "ExoDoris - Audio Only";
}
