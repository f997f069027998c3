/*
 * Joins request values with a separator; null entries are skipped and a null list gives null.
 */
package ai.garvevel.navigation.internal.core;

import java.util.List;

public final class ListJoiner {
  private ListJoiner() {
  }

  public static String join(List<String> values, String separator) {
    if (values == null) {
      return null;
    }
    StringBuilder joined = new StringBuilder();
    for (String value : values) {
      if (value == null) {
        continue;
      }
      if (joined.length() > 0) {
        joined.append(separator);
      }
      joined.append(value);
    }
    return joined.toString();
  }
}
