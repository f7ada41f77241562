package com.calnenix.score.basketballscore;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.ss.teamnote_basketball";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1.9";
}
