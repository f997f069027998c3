/*
 * Builds BannerComponents values. The public fields hold the state between calls and callers
 * assign them directly; ref fills reference(). Every field may stay null.
 */
package ai.garvevel.kits.directions.models.instruction;

import java.util.List;

/**
 * Only text and type have setter methods; subType, abbreviation, abbreviationPriority,
 * imageBaseUrl, imageUrl, directions, active and ref can be set only by direct field assignment or
 * through the copy constructor.
 */
public final class ComponentBuilder extends BannerComponents.Builder {
    public String text;
    public String type;
    public String subType;
    public String abbreviation;
    public Integer abbreviationPriority;
    public String imageBaseUrl;
    public String imageUrl;
    public List<String> directions;
    public Boolean active;
    /**
     * Named ref here but copied from reference() and passed on last to the constructor, so a
     * rename must touch the copy constructor and build together.
     */
    public String ref;

    public ComponentBuilder() {
    }

    public ComponentBuilder(BannerComponents source) {
        this.text = source.text();
        this.type = source.type();
        this.subType = source.subType();
        this.abbreviation = source.abbreviation();
        this.abbreviationPriority = source.abbreviationPriority();
        this.imageBaseUrl = source.imageBaseUrl();
        this.imageUrl = source.imageUrl();
        // The directions list is taken by reference from the accessor.
        this.directions = source.directions();
        this.active = source.active();
        this.ref = source.reference();
    }

    @Override
    public BannerComponents.Builder text(String text) {
        this.text = text;
        return this;
    }

    @Override
    public BannerComponents.Builder type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public BannerComponents build() {
        // Ten arguments in field order, with ref last; they must match the
        // AutoValue_BannerComponents constructor order.
        return new AutoValue_BannerComponents(this.text, this.type, this.subType, this.abbreviation, this.abbreviationPriority, this.imageBaseUrl, this.imageUrl, this.directions, this.active, this.ref);
    }
}
