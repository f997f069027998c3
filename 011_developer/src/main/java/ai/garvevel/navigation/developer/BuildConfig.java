package ai.garvevel.navigation.developer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.developer";
  public static final String BUILD_TYPE = "release";

  public static final String NB_NAV_EVENT_UER_AGENT = "nb-nav-developer-android/3.0.0-alpha.17";
  public static final String NB_NAV_IDENTIFIER = "nb-nav-developer-android";
}
