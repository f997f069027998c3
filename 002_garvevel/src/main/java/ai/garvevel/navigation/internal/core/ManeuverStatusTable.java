/*
 * Stores int flag arrays indexed per maneuver and per owner, and turns one (maneuver, owner) pair
 * into a ManeuverGroupStatus.
 */
package ai.garvevel.navigation.internal.core;

public final class ManeuverStatusTable {
   public final int[] crossBoundaryFlags;
   public final int[] unknownOwnerFlags;
   public final int[] splitFlags;

   public ManeuverStatusTable(int[] crossBoundaryFlags, int[] unknownOwnerFlags, int[] splitFlags) {
      this.crossBoundaryFlags = crossBoundaryFlags;
      this.unknownOwnerFlags = unknownOwnerFlags;
      this.splitFlags = splitFlags;
   }

   /**
    * ownerIndex is checked only against crossBoundaryFlags, so splitFlags must be at least as
    * long. Any positive entry reads as true: with flags {0, 2}, index 0 gives false and index 1
    * gives true.
    */
   public final ManeuverGroupStatus statusAt(int maneuverIndex, int ownerIndex) {
      if (0 <= maneuverIndex && maneuverIndex < this.unknownOwnerFlags.length) {
         if (0 <= ownerIndex && ownerIndex < this.crossBoundaryFlags.length) {
            return new ManeuverGroupStatus(this.crossBoundaryFlags[ownerIndex] > 0, this.unknownOwnerFlags[maneuverIndex] > 0, this.splitFlags[ownerIndex] > 0);
         } else {
            throw new IllegalArgumentException("Failed requirement.");
         }
      } else {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }
}
