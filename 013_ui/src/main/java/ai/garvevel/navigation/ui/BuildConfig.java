package ai.garvevel.navigation.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.garvevel.navigation.ui";
  public static final String BUILD_TYPE = "release";
  public static final String ARTIFACT_NAME = "nb-nav-ui-android";
}
