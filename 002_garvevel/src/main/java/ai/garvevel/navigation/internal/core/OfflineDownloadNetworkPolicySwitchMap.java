/*
 * Maps OfflineDownloadNetworkPolicy ordinals to the case numbers WIFI_ONLY=1, UNMETERED=2 and
 * ANY=3, so a switch can branch on an int.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.OfflineDownloadNetworkPolicy;

public abstract class OfflineDownloadNetworkPolicySwitchMap {
   public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$OfflineDownloadNetworkPolicy;

   static {
      // Sized by values().length so that every ordinal has a slot. A constant that fails to
      // resolve keeps 0, which no case number uses.
      int[] map = new int[OfflineDownloadNetworkPolicy.values().length];

      try {
         map[OfflineDownloadNetworkPolicy.WIFI_ONLY.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[OfflineDownloadNetworkPolicy.UNMETERED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[OfflineDownloadNetworkPolicy.ANY.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      $SwitchMap$ai$garvevel$navigation$core$offline$OfflineDownloadNetworkPolicy = map;
   }
}
