/*
 * Immutable triple of boolean flags with value equality, built by ManeuverStatusTable.statusAt.
 */
package ai.garvevel.navigation.internal.core;

public final class ManeuverGroupStatus {
   /**
    * Set by statusAt when the owner's cross-boundary entry is positive.
    */
   public final boolean hasCrossBoundaryOwner;
   public final boolean hasUnknownOwner;
   public final boolean splitsManeuverGroup;

   public ManeuverGroupStatus(boolean hasCrossBoundaryOwner, boolean hasUnknownOwner, boolean splitsManeuverGroup) {
      this.hasCrossBoundaryOwner = hasCrossBoundaryOwner;
      this.hasUnknownOwner = hasUnknownOwner;
      this.splitsManeuverGroup = splitsManeuverGroup;
   }

   @Override
   public String toString() {
      // Prints with the prefix "Status(" rather than the full class name.
      return "Status(hasCrossBoundaryOwner=" + this.hasCrossBoundaryOwner + ", hasUnknownOwner=" + this.hasUnknownOwner + ", splitsManeuverGroup=" + this.splitsManeuverGroup + ")";
   }

   /**
    * Boolean.hashCode gives 1231 for true and 1237 for false. With all three flags false, the
    * result is (1237*31+1237)*31+1237 = 1,228,341.
    */
   public int hashCode() {
      int result = Boolean.hashCode(this.hasCrossBoundaryOwner);
      result = result * 31 + Boolean.hashCode(this.hasUnknownOwner);
      result = result * 31 + Boolean.hashCode(this.splitsManeuverGroup);
      return result;
   }

   /**
    * Returns true only when all three flags match.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ManeuverGroupStatus)) {
         return false;
      } else {
         ManeuverGroupStatus that = (ManeuverGroupStatus)other;
         if (this.hasCrossBoundaryOwner != that.hasCrossBoundaryOwner) {
            return false;
         } else if (this.hasUnknownOwner != that.hasUnknownOwner) {
            return false;
         } else {
            return this.splitsManeuverGroup == that.splitsManeuverGroup;
         }
      }
   }
}
