/*
 * Renders one banner component as text, preferring its abbreviation when useAbbreviation is set.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;

public final class AbbreviatableBannerText extends BannerComponentWrapper {

  public boolean useAbbreviation;

  public AbbreviatableBannerText(BannerComponents components, int index) {
    super(components, index);
  }

  @Override
  public final String toString() {
    // A null abbreviation falls back to the full text even when the flag is set.
    return useAbbreviation && components.abbreviation() != null
        ? components.abbreviation() : components.text();
  }
}
