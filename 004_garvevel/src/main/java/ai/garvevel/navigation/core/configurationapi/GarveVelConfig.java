package ai.garvevel.navigation.core.configurationapi;

/**
 * Configuration of the SDK as served by the configuration api.
 */
public class GarveVelConfig {

  /**
   * Told when the configuration api was not called because the last reply is still fresh; it gets
   * the cached reply, or the bundled default configuration when nothing was cached.
   */
  public interface ApiNotInvokedInterface {
    void onApiNotInvoked(ConfigurationResponse configurationResponse);
  }
}
