/*
 * Holds two country codes and a changeable default country code, initially "DE".
 */
package ai.garvevel.navigation.shields;

public class SpriteConst {
    public static final String  COUNTRY_US = "US";
    public static final String  COUNTRY_GERMANY = "DE";

    public static String DEFAULT_COUNTRY_CODE = COUNTRY_GERMANY;
}
