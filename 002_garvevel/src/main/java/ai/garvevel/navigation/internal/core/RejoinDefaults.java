/*
 * Exposes the shared ordinary rejoin tier as the default policy.
 */
package ai.garvevel.navigation.internal.core;

public abstract class RejoinDefaults {

  public static final OrdinaryRejoinTier defaultTier = OrdinaryRejoinTier.INSTANCE;
}
