package com.cytedor.downloader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.cytedor.downloader";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_LOGS = true;
}
