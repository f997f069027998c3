package ai.garvevel.navigation.core.utils;

/**
 * Class path checks for optional libraries.
 */
public final class ClassUtils {

  private ClassUtils() {
  }

  public static boolean isOnClasspath(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException | LinkageError exception) {
      return false;
    }
  }
}
