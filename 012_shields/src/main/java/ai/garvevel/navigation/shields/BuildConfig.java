package ai.garvevel.navigation.shields;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.shields";
  @Deprecated
  public static final String APPLICATION_ID = "ai.garvevel.navigation.shields";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String NB_NAV_EVENT_UER_AGENT = "nb-nav-shields/1.0.6";
  public static final String NB_NAV_IDENTIFIER = "nb-nav-shields";
}
