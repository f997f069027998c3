package ai.garvevel.navigation.core.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Language and unit system of the device.
 */
public class LocaleUtils {

  private static final String UNIT_IMPERIAL = "imperial";
  private static final String UNIT_METRIC = "metric";

  /**
   * "imperial" for the countries that measure roads in miles (United States, Liberia, Myanmar and
   * the United Kingdom), "metric" for all others.
   */
  public String getUnitTypeForLocale(Locale locale) {
    switch (locale.getCountry()) {
      case "US":
      case "LR":
      case "MM":
      case "GB":
        return UNIT_IMPERIAL;
      default:
        return UNIT_METRIC;
    }
  }

  public String getUnitTypeForDeviceLocale(Context context) {
    return getUnitTypeForLocale(deviceLocale(context));
  }

  /**
   * The device language as a language tag, such as "en-US".
   */
  public String inferDeviceLanguage(Context context) {
    return deviceLocale(context).toLanguageTag();
  }

  private Locale deviceLocale(Context context) {
    return context.getResources().getConfiguration().getLocales().get(0);
  }
}
