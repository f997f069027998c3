/*
 * Pairs a section title with the banner instructions listed under it; the section adapter shows
 * the title in the header and arrival rows. Both fields can be replaced after construction, and
 * the list is stored as passed in, not copied.
 */
package ai.garvevel.navigation.ui.summary.section;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

import java.util.List;

public class InstructionSectionModel {
    private String title;
    private List<BannerInstructions> bannerInstructions;

    public InstructionSectionModel(String title, List<BannerInstructions> bannerInstructions) {
        this.title = title;
        this.bannerInstructions = bannerInstructions;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<BannerInstructions> getBannerInstructions() {
        return bannerInstructions;
    }

    public void setBannerInstructions(List<BannerInstructions> bannerInstructions) {
        this.bannerInstructions = bannerInstructions;
    }
}
