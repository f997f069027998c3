/*
 * Builds VoiceInstructions values, empty or from an existing one. The public fields hold the state
 * between calls and callers may assign them directly. Every field may stay null.
 */
package ai.garvevel.kits.directions.models.instruction;

/**
 * Each setter stores into the matching public field and returns this same builder, so calls can be
 * chained and values set later replace earlier ones.
 */
public final class VoiceInstructionsBuilder extends VoiceInstructions.Builder {
    public Double distanceAlongGeometry;
    public String announcement;
    public String ssmlAnnouncement;
    public String unit;

    public VoiceInstructionsBuilder() {
    }

    /**
     * The source must be non-null. Its four values are copied into this builder's fields, so later
     * setter calls change only the builder and leave the source as it is.
     */
    public VoiceInstructionsBuilder(VoiceInstructions source) {
        this.distanceAlongGeometry = source.distanceAlongGeometry();
        this.announcement = source.announcement();
        this.ssmlAnnouncement = source.ssmlAnnouncement();
        this.unit = source.unit();
    }

    @Override
    public VoiceInstructions.Builder distanceAlongGeometry(Double distanceAlongGeometry) {
        this.distanceAlongGeometry = distanceAlongGeometry;
        return this;
    }

    @Override
    public VoiceInstructions.Builder announcement(String announcement) {
        this.announcement = announcement;
        return this;
    }

    @Override
    public VoiceInstructions.Builder ssmlAnnouncement(String ssmlAnnouncement) {
        this.ssmlAnnouncement = ssmlAnnouncement;
        return this;
    }

    @Override
    public VoiceInstructions.Builder unit(String unit) {
        this.unit = unit;
        return this;
    }

    @Override
    public VoiceInstructions build() {
        // The four fields are passed in a fixed order: distance, announcement, SSML announcement,
        // unit. The builder does no checks of its own and can be built again after further
        // changes.
        return new AutoValue_VoiceInstructions(this.distanceAlongGeometry, this.announcement, this.ssmlAnnouncement, this.unit);
    }
}
