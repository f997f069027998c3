package ai.garvevel.navigation.core.utils;

import java.util.List;

/**
 * Joins request values into the delimited strings the routing API takes.
 */
public final class StringConvertUtils {

  private static final String DEFAULT_SEPARATOR = "|";

  private StringConvertUtils() {
  }

  public static String convertStringList(List<String> values) {
    return convertStringList(values, DEFAULT_SEPARATOR);
  }

  /**
   * Joins the values with the separator; null for a null or empty list.
   */
  public static String convertStringList(List<String> values, String separator) {
    if (values == null || values.isEmpty()) {
      return null;
    }
    return String.join(separator, values);
  }
}
