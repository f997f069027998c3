/*
 * Holds a mutable base URL and a shared static instance slot.
 */
package ai.garvevel.navigation.internal.core;

public final class ServerConfig {

  public static ServerConfig instance;

  public String baseUrl = "https://api.routing.example";

}
