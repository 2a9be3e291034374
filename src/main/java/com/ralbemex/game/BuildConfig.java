package com.ralbemex.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralbemex.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "game_id_8";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
