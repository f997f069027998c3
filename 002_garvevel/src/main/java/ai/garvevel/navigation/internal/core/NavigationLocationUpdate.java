/*
 * Message payload that carries a Location and its GarvevelNav. Both are required, and equality
 * compares them by value.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.GarvevelNav;

import android.location.Location;

public final class NavigationLocationUpdate extends MessagePayload {
   public final Location location;
   public final GarvevelNav navigation;

   public NavigationLocationUpdate(Location location, GarvevelNav garvevelNav) {
      // Location is checked first, so when both arguments are null the exception names location.
      if (location == null) {
         throw new NullPointerException("Null location");
      } else {
         this.location = location;
         if (garvevelNav == null) {
            throw new NullPointerException("Null garvevelNav");
         } else {
            this.navigation = garvevelNav;
         }
      }
   }

   @Override
   public String toString() {
      // Always reports recovered as false; the class has no field for it.
      return "NavigationLocationUpdate{location=" + this.location + ", garvevelNav=" + this.navigation + ", recovered=false}";
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else {
         if (obj instanceof NavigationLocationUpdate) {
            NavigationLocationUpdate other = (NavigationLocationUpdate)obj;
            // Delegates to each field's own equals, so equality is only as strict as Location and
            // GarvevelNav define it.
            if (this.location.equals(other.location) && this.navigation.equals(other.navigation)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Mixes the two field hashes with the multiplier 1000003, and uses the same fields as equals.
    */
   @Override
   public int hashCode() {
      // 1237 is the hash of the constant recovered=false flag.
      return ((1000003 ^ this.location.hashCode()) * 1000003 ^ this.navigation.hashCode()) * 1000003 ^ 1237;
   }
}
