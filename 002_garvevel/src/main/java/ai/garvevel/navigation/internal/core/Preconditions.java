package ai.garvevel.navigation.internal.core;

public abstract class Preconditions {
   public static final double requireFiniteNonNegative(double value, String name) {
      // NaN and both infinities fail the abs check, and negatives fail the second test. -0.0
      // passes and is returned unchanged.
      if (!(Math.abs(value) <= Double.MAX_VALUE) || !(value >= (double)0.0F)) {
         String message = name + " must be finite and non-negative";
         throw new IllegalArgumentException(message.toString());
      } else {
         return value;
      }
   }
}
