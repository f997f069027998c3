/*
 * Declares no members; being final, it can be instantiated but not extended.
 */
package ai.garvevel.navigation.internal.core;

public final class PlaceholderHolder {
}
