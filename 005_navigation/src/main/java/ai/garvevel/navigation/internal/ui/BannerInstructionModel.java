package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;

import android.text.TextUtils;

/**
 * Banner state built from {@link BannerInstructions}: takes the primary and secondary banner texts
 * from the instructions.
 */
public final class BannerInstructionModel extends BannerState {
    public BannerInstructionModel(DistanceFormatter distanceFormatter, NavProgress navigationProgress, BannerInstructions bannerInstructions) {
        super(distanceFormatter, navigationProgress);
        // bannerInstructions must be non-null because it is dereferenced here. The primary banner
        // is later dereferenced without a null check.
        this.primaryBanner = bannerInstructions.primary();
        this.secondaryBanner = bannerInstructions.secondary();
    }

    /**
     * Returns the primary banner's type.
     */
    @Override
    public final String getDistanceText() {
        return primaryBanner.type();
    }

    /**
     * Returns the primary banner's modifier.
     */
    @Override
    public final String getPrimaryText() {
        return primaryBanner.modifier();
    }

    /**
     * Returns the stored maneuver type if set, else the upcoming banner's type, else null.
     */
    @Override
    public final String getInstructionText() {
        // A stored maneuver type takes precedence. TextUtils.isEmpty treats both null and "" as
        // unset, so either falls through to the upcoming banner.
        String strings = this.strings.followOnType;
        if (!TextUtils.isEmpty(strings)) {
            return strings;
        }
        BannerText upcomingBanner = this.upcomingBanner;
        if (upcomingBanner != null) {
            return upcomingBanner.type();
        }
        // This returns null when neither source is available, so callers must handle a null
        // instruction text.
        return null;
    }

    /**
     * Returns the stored maneuver modifier if set, else the upcoming banner's modifier, else null.
     */
    @Override
    public final String getSecondaryText() {
        // This uses the same precedence as the instruction text: a non-empty stored modifier
        // first, then the upcoming banner's modifier, then null.
        String strings = this.strings.followOnModifier;
        if (!TextUtils.isEmpty(strings)) {
            return strings;
        }
        BannerText upcomingBanner = this.upcomingBanner;
        if (upcomingBanner != null) {
            return upcomingBanner.modifier();
        }
        return null;
    }
}
