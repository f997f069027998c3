/*
 * Builds BannerText values, empty or from an existing one. The public fields hold the state
 * between calls and callers may assign them directly. Every field may stay null.
 */
package ai.garvevel.kits.directions.models.instruction;

import java.util.List;

/**
 * Setters assign and return this for chaining; build reads the current field values each time it
 * is called, so the builder can be changed and built again.
 */
public final class BannerTextBuilder extends BannerText.Builder {
    public String text;
    public List<BannerComponents> components;
    public String type;
    public String modifier;
    /**
     * Boxed, unlike the distance in BannerInstructionsBuilder, so an absent roundabout angle stays
     * null instead of reading as 0.
     */
    public Double degrees;
    public String drivingSide;
    public String instruction;

    public BannerTextBuilder() {
    }

    /**
     * Copies each accessor result as returned; the components list is taken by reference, so the
     * builder holds the same list object the accessor hands back.
     */
    public BannerTextBuilder(BannerText source) {
        this.text = source.text();
        this.components = source.components();
        this.type = source.type();
        this.modifier = source.modifier();
        this.degrees = source.degrees();
        this.drivingSide = source.drivingSide();
        this.instruction = source.instruction();
    }

    @Override
    public BannerText.Builder text(String text) {
        this.text = text;
        return this;
    }

    @Override
    public BannerText.Builder components(List<BannerComponents> components) {
        this.components = components;
        return this;
    }

    @Override
    public BannerText.Builder type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public BannerText.Builder modifier(String modifier) {
        this.modifier = modifier;
        return this;
    }

    @Override
    public BannerText.Builder degrees(Double degrees) {
        this.degrees = degrees;
        return this;
    }

    @Override
    public BannerText.Builder drivingSide(String drivingSide) {
        this.drivingSide = drivingSide;
        return this;
    }

    @Override
    public BannerText.Builder instruction(String instruction) {
        this.instruction = instruction;
        return this;
    }

    @Override
    public BannerText build() {
        // Arguments follow the field order text, components, type, modifier, degrees, drivingSide,
        // instruction, which must line up with the AutoValue_BannerText constructor.
        return new AutoValue_BannerText(this.text, this.components, this.type, this.modifier, this.degrees, this.drivingSide, this.instruction);
    }
}
