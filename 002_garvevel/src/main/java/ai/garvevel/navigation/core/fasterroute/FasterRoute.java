/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package ai.garvevel.navigation.core.fasterroute;

public abstract class FasterRoute {
}
