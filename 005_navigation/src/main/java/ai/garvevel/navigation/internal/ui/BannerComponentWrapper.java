package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;

import android.text.TextUtils;

/**
 * Pairs {@link BannerComponents} with an index.
 */
public class BannerComponentWrapper {
    public final BannerComponents components;
    /**
     * Unlike components, index can be reassigned after construction.
     */
    public int index;
    public BannerComponentWrapper(BannerComponents bannerComponents, int index) {
        this.components = bannerComponents;
        this.index = index;
    }
    /**
     * Return a text representation of the banner
     *
     * @return string denoting the banner
     */
    @Override
    public String toString() {
        // isEmpty is true for both null and "". Then only the text is returned, with no leading
        // space. Reference "I-5" and text "North" give "I-5 North".
        if (TextUtils.isEmpty(components.reference())) {
            return components.text();
        }
        return components.reference() + " " + components.text();
    }
}
