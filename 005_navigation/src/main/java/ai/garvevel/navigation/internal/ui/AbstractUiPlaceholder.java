/*
 * Declares an empty abstract class with no members or behavior.
 */
package ai.garvevel.navigation.internal.ui;

public abstract class AbstractUiPlaceholder {

}
