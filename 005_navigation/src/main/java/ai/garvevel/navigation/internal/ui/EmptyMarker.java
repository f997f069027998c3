/*
 * Declares an empty final class with no fields or methods.
 */
package ai.garvevel.navigation.internal.ui;

public final class EmptyMarker {

}
