package ai.garvevel.navigation.internal.ui;

/**
 * Holds a SummaryStateController as a NavigationMarker.
 */
public final class DataSourceWrapper implements NavigationMarker {

  /**
   * Lets a SummaryStateController be passed where a NavigationMarker is expected.
   */
  public final SummaryStateController controller;

  public DataSourceWrapper(SummaryStateController controller) {
    this.controller = controller;
  }
}
