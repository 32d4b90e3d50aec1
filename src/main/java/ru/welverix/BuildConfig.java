package ru.welverix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.welverix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "welverixPlayupdate";
  public static final String FLAVOR_Lang = "welverix";
  public static final String FLAVOR_UpdateMode = "playupdate";
}
