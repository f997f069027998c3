package ai.garvevel.navigation.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.core";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_REVISION_SHORT = "51784f41";
  public static final String NBMAP_NAVIGATION_VERSION_NAME = "1.3.4";
  public static final String NB_NAV_EVENT_UER_AGENT = "nbnav/1.3.4";
  public static final String NB_NAV_IDENTIFIER = "nb-navigation-android";
}
