/*
 * Holds a string key constant for looking up the default map type ID.
 */
package ai.garvevel.navigation.developer;

public class DeveloperModuleConstants {

  public static final String DEFAULT_MAP_TYPE_ID_KEY = "DEFAULT_MAP_TYPE_ID_KEY";
}
