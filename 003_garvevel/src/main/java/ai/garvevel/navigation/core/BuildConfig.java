package ai.garvevel.navigation.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.core";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_REVISION_SHORT = "aa2236b74";
  public static final String NBMAP_NAVIGATION_VERSION_NAME = "3.0.0-alpha.22";
  public static final String NB_NAV_EVENT_UER_AGENT = "Nbnav-3.0.0-alpha.22";
  public static final String NB_NAV_IDENTIFIER = "nb-navigation-android";

}
