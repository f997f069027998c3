package ai.garvevel.navigation.ui;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.io.Serializable;

public class WayPointOptions implements Serializable {
    private int backgroundColor;
    private int textColor;

    /**
     * Colors are copied here, so changing the builder afterwards leaves options already built
     * unchanged.
     */
    private WayPointOptions(Builder builder) {
        this.backgroundColor = builder.backgroundColor;
        this.textColor = builder.textColor;
    }

    /**
     * Returns the background color integer value.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the text color integer value.
     */
    public int getTextColor() {
        return textColor;
    }

    public static class Builder {

        private int backgroundColor;
        private int textColor;

        /**
         * Set background color.
         *
         * @param backgroundColor color integer value
         */
        public Builder backgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Set text color.
         *
         * @param textColor color integer value
         */
        public Builder textColor(@ColorInt int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * Set default background and text colors.
         */
        public WayPointOptions defaultWayPointOptions() {
            // This overwrites any colors already set on this builder, and the builder keeps gray
            // and black for later build calls.
            backgroundColor = Color.GRAY;
            textColor = Color.BLACK;
            return new WayPointOptions(this);
        }

        /**
         * Build a {@link WayPointOptions}.
         */
        public WayPointOptions build() {
            // A color never set stays 0, which as an ARGB color int is fully transparent.
            return new WayPointOptions(this);
        }
    }
}
