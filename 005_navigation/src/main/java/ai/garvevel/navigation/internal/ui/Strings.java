/*
 * Joins two strings with +; a null argument appears as the text null.
 */
package ai.garvevel.navigation.internal.ui;

public abstract class Strings {

    public static String concat( String classNameResource , String speech ) {

        return classNameResource+speech;
    }

}
