package ai.garvevel.navigation.ui.listeners;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

/**
 * Lets the host change the banner before it shows. Returning null keeps the previous banner.
 */
public interface BannerInstructionsListener {

    BannerInstructions willDisplay(BannerInstructions instructions);
}
