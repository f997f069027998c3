package ai.garvevel.navigation.debug;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.debug";
  public static final String BUILD_TYPE = "release";
  public static final String NB_NAV_EVENT_UER_AGENT = "nb-nav-debug-android/3.0.0-alpha.3";
  public static final String NB_NAV_IDENTIFIER = "nb-nav-debug-android";
}
