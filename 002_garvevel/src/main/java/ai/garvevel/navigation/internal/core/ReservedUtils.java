/*
 * An empty final class that declares no members.
 */
package ai.garvevel.navigation.internal.core;

public final class ReservedUtils {
}
