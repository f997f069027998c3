/*
 * The concrete lane value; every field lives in $AutoValue_IntersectionLanes.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Final, so nothing extends it. Its package-private constructor passes the four optional lane
 * values, in the same order, straight to the parent and adds no behaviour of its own.
 */
final class AutoValue_IntersectionLanes extends $AutoValue_IntersectionLanes {

  AutoValue_IntersectionLanes(
      @Nullable Boolean valid,
      @Nullable Boolean active,
      @Nullable String validIndication,
      @Nullable List<String> indications) {
    super(valid, active, validIndication, indications);
  }
}
