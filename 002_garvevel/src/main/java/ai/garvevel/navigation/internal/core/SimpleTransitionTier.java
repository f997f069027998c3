/*
 * RiskTierPolicy fixed to RejoinRiskTier.SIMPLE_TRANSITION, with a shared INSTANCE. The public
 * constructor still allows further instances.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.RejoinRiskTier;

public final class SimpleTransitionTier extends RiskTierPolicy {
   public static final SimpleTransitionTier INSTANCE = new SimpleTransitionTier();

   public SimpleTransitionTier() {
      super(RejoinRiskTier.SIMPLE_TRANSITION);
   }
}
