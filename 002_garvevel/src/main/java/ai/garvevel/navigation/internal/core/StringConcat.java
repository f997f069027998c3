/*
 * Joins two strings; a null argument appears as the text null.
 */
package ai.garvevel.navigation.internal.core;

public abstract class StringConcat {
    public static String concat(String str1, String str2) {
        return new StringBuilder().append(str1).append(str2).toString();
    }
}
