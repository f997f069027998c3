/*
 * Risk tier policy fixed to the ORDINARY tier; INSTANCE is the shared copy used as default.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.RejoinRiskTier;

public final class OrdinaryRejoinTier extends RiskTierPolicy {

  public static final OrdinaryRejoinTier INSTANCE = new OrdinaryRejoinTier();

  public OrdinaryRejoinTier() {
    super(RejoinRiskTier.ORDINARY);
  }
}
