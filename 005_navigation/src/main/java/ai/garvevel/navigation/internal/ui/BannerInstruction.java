/*
 * Copies the image URL, text and reference out of a BannerComponents at construction and pairs
 * them with the step index passed in.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;

public final class BannerInstruction {

    public final String imageUrl;
    public final String text;
    public final int stepIndex;
    public final String reference;
    /**
     * Stays -1 until a caller sets it; this class never changes it.
     */
    public int activeIndex = -1;

    public BannerInstruction(BannerComponents bannerComponents, int stepIndex) {
        this.imageUrl = bannerComponents.imageUrl();
        this.stepIndex = stepIndex;
        this.text = bannerComponents.text();
        this.reference = bannerComponents.reference();
    }
}
