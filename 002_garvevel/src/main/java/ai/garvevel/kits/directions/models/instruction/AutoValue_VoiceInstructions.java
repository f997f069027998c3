/*
 * The value class behind VoiceInstructions: four nullable fields with field-wise equals, hashCode
 * and toString. toBuilder copies them into a VoiceInstructionsBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import androidx.annotation.Nullable;

final class AutoValue_VoiceInstructions extends VoiceInstructions {

  /**
   * A boxed Double, unlike the primitive distance in AutoValue_BannerInstructions, so it may be
   * null. equals uses Double.equals, which still treats NaN as equal to NaN.
   */
  private final Double distanceAlongGeometry;
  private final String announcement;
  private final String ssmlAnnouncement;
  private final String unit;

  /**
   * Takes the four values by position, with no checks. announcement and ssmlAnnouncement are
   * separate strings, and neither is derived from the other here.
   */
  AutoValue_VoiceInstructions(
      @Nullable Double distanceAlongGeometry,
      @Nullable String announcement,
      @Nullable String ssmlAnnouncement,
      @Nullable String unit) {
    this.distanceAlongGeometry = distanceAlongGeometry;
    this.announcement = announcement;
    this.ssmlAnnouncement = ssmlAnnouncement;
    this.unit = unit;
  }

  @Override
  @Nullable
  public Double distanceAlongGeometry() {
    return distanceAlongGeometry;
  }

  @Override
  @Nullable
  public String announcement() {
    return announcement;
  }

  @Override
  @Nullable
  public String ssmlAnnouncement() {
    return ssmlAnnouncement;
  }

  @Override
  @Nullable
  public String unit() {
    return unit;
  }

  @Override
  public String toString() {
    // Both announcement strings print as they are, so a long ssmlAnnouncement appears in full.
    return "VoiceInstructions{"
        + "distanceAlongGeometry=" + distanceAlongGeometry + ", "
        + "announcement=" + announcement + ", "
        + "ssmlAnnouncement=" + ssmlAnnouncement + ", "
        + "unit=" + unit
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof VoiceInstructions) {
      VoiceInstructions that = (VoiceInstructions) o;
      // A null distance matches only a null distance; a distance of 0.0 is a value and does not
      // match null.
      return ((this.distanceAlongGeometry == null) ? (that.distanceAlongGeometry() == null) : this.distanceAlongGeometry.equals(that.distanceAlongGeometry()))
           && ((this.announcement == null) ? (that.announcement() == null) : this.announcement.equals(that.announcement()))
           && ((this.ssmlAnnouncement == null) ? (that.ssmlAnnouncement() == null) : this.ssmlAnnouncement.equals(that.ssmlAnnouncement()))
           && ((this.unit == null) ? (that.unit() == null) : this.unit.equals(that.unit()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes distance, announcement, ssmlAnnouncement and unit in that order by multiplying by
    // 1000003 and XORing each hash (0 for null), so values that are equal under equals hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (distanceAlongGeometry == null) ? 0 : distanceAlongGeometry.hashCode();
    h$ *= 1000003;
    h$ ^= (announcement == null) ? 0 : announcement.hashCode();
    h$ *= 1000003;
    h$ ^= (ssmlAnnouncement == null) ? 0 : ssmlAnnouncement.hashCode();
    h$ *= 1000003;
    h$ ^= (unit == null) ? 0 : unit.hashCode();
    return h$;
  }

  /**
   * Returns a VoiceInstructionsBuilder built from this instance, and this value itself is left as
   * it is.
   */
  @Override
  public VoiceInstructions.Builder toBuilder() {
    return new VoiceInstructionsBuilder(this);
  }
}
