/*
 * Empty class with no fields or methods; it carries no state.
 */
package ai.garvevel.navigation.internal.core;

public final class EmptyHolder {
}
