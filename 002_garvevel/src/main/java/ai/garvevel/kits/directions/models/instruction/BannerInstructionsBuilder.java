/*
 * Builds BannerInstructions values, empty or from an existing one. The public fields hold the
 * state between calls and callers may assign them directly. The distance starts at 0; the parts
 * may stay null.
 */
package ai.garvevel.kits.directions.models.instruction;

/**
 * Each setter stores its argument and returns this builder, so calls chain and end in build;
 * nothing is checked along the way.
 */
public final class BannerInstructionsBuilder extends BannerInstructions.Builder {
    /**
     * A primitive double has no unset state: a builder that never receives a distance builds a
     * value with 0.0, the same as one given 0.
     */
    public double distanceAlongGeometry;
    public BannerText primary;
    public BannerText secondary;
    public BannerText sub;
    public BannerView view;

    public BannerInstructionsBuilder() {
    }

    /**
     * Takes each part from the source's accessors as returned, so the builder refers to the same
     * BannerText and BannerView objects; a null source throws NullPointerException at the first
     * accessor call.
     */
    public BannerInstructionsBuilder(BannerInstructions source) {
        this.distanceAlongGeometry = source.distanceAlongGeometry();
        this.primary = source.primary();
        this.secondary = source.secondary();
        this.sub = source.sub();
        this.view = source.view();
    }

    @Override
    public BannerInstructions.Builder distanceAlongGeometry(double distanceAlongGeometry) {
        this.distanceAlongGeometry = distanceAlongGeometry;
        return this;
    }

    @Override
    public BannerInstructions.Builder primary(BannerText primary) {
        this.primary = primary;
        return this;
    }

    @Override
    public BannerInstructions.Builder secondary(BannerText secondary) {
        this.secondary = secondary;
        return this;
    }

    @Override
    public BannerInstructions.Builder sub(BannerText sub) {
        this.sub = sub;
        return this;
    }

    @Override
    public BannerInstructions.Builder view(BannerView view) {
        this.view = view;
        return this;
    }

    @Override
    public BannerInstructions build() {
        // Passes the fields in the order distance, primary, secondary, sub, view, which must line
        // up with the AutoValue_BannerInstructions constructor.
        return new AutoValue_BannerInstructions(this.distanceAlongGeometry, this.primary, this.secondary, this.sub, this.view);
    }
}
