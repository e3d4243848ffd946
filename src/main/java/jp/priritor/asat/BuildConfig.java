package jp.priritor.asat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.priritor.asat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.5.0";
  public static final String DOMAIN = "https://api.adstapi.com";
  public static final String AUDIENCE_ONE_DOMAIN = "https://aw.dw.impact-ad.jp/c/map/";
  public static final String SDK_VERSION = "1.5.0";
}
