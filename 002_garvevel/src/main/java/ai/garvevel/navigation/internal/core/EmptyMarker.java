/*
 * Empty class with no fields or methods; it holds no state.
 */
package ai.garvevel.navigation.internal.core;

public final class EmptyMarker {
}
