/*
 * Immutable latitude and longitude pair, validated on construction and compared by value.
 */
package ai.garvevel.navigation.internal.core;

public final class IngressCoordinateSnapshot {
   public final double latitude;
   public final double longitude;

   /**
    * The bounds are inclusive, so (90, 180) is accepted. Only a point with both coordinates within
    * 1e-6 of zero is refused: (0.0000005, 10) passes, but (0.0000005, 0.0000005) throws
    * IllegalArgumentException.
    */
   public IngressCoordinateSnapshot(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
      // Rejects out-of-range coordinates and a point at (0, 0).
      boolean valid = !(Math.abs(latitude) > (double)90.0F) && !(Math.abs(longitude) > (double)180.0F) && (!(Math.abs(latitude) < 1.0E-6) || !(Math.abs(longitude) < 1.0E-6));
      // The fields are assigned before this check, but when the check fails no instance leaves the
      // constructor.
      if (!valid) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   @Override
   public String toString() {
      return "IngressCoordinateSnapshot(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
   }

   public int hashCode() {
      int result = Double.hashCode(this.latitude);
      result = result * 31 + Double.hashCode(this.longitude);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof IngressCoordinateSnapshot)) {
         return false;
      } else {
         IngressCoordinateSnapshot that = (IngressCoordinateSnapshot)other;
         // Double.compare treats -0.0 and 0.0 as different, which matches how Double.hashCode
         // treats them.
         if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
         } else {
            return Double.compare(this.longitude, that.longitude) == 0;
         }
      }
   }
}
