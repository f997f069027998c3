/*
 * One piece of a banner text: a word, a road shield, a lane, a delimiter and so on, with the text
 * to show, an abbreviation, an image and, for lanes, their directions. builder gives a
 * ComponentBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

import java.util.List;

public abstract class BannerComponents extends DirectionsJsonObject {

    public abstract String text();

    /**
     * e.g. "text", "icon", "delimiter", "lane".
     */
    public abstract String type();

    /**
     * JSON key "sub_type".
     */
    public abstract String subType();

    public abstract String abbreviation();

    /**
     * JSON key "abbreviation_priority".
     */
    public abstract Integer abbreviationPriority();

    /**
     * JSON key "image_base_url".
     */
    public abstract String imageBaseUrl();

    /**
     * JSON key "image_url".
     */
    public abstract String imageUrl();

    public abstract List<String> directions();

    public abstract Boolean active();

    public abstract String reference();

    public static Builder builder() {
        return new ComponentBuilder();
    }

    public abstract static class Builder {
        public abstract Builder text(String text);

        public abstract Builder type(String type);

        public abstract BannerComponents build();
    }
}
