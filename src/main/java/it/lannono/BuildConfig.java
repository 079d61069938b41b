package it.lannono;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.lannono";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40008;
  public static final String VERSION_NAME = "4.0.8";
}
