/*
 * Wrapper type that BannerTextBuilder uses for components with an image URL; it adds nothing to
 * BannerComponentWrapper.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;

public final class ImageBannerComponent extends BannerComponentWrapper {

    public ImageBannerComponent(final BannerComponents component, int index) {
        super(component, index);
    }
}
