/*
 * Renders each non-null banner state into the instruction view. It records the current step's
 * driving side, then updates the maneuver icon, distance text, primary text, secondary text and
 * instruction list, in that order. Whether a secondary banner is present switches the layout
 * between a one-line primary with a visible secondary and a three-line primary with the secondary
 * hidden. In portrait it also moves the text block's vertical bias. A null state changes nothing,
 * so the view keeps what it last drew.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.navigation.core.routefetcher.DrivingSideUtils;
import ai.garvevel.navigation.ui.instruction.InstructionView;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;

public final class InstructionBannerObserver implements Observer<BannerState> {
  public final InstructionView instructionView;

  public InstructionBannerObserver(InstructionView instructionView) {
    this.instructionView = instructionView;
  }

  @Override
  public void onChanged(BannerState bannerState) {
    if (bannerState != null) {
      // The driving side comes from the current step of the current leg, reached through progress,
      // leg progress and step progress.
      String drivingSide = bannerState.progress.currentLegProgress.currentStepProgress.currentStep.drivingSide();
      InstructionView.validateDrivingSide(drivingSide);
      // Validation runs even on an empty value, but the shared setting is only overwritten by a
      // non-empty side, so an empty side keeps the one set earlier.
      if (!TextUtils.isEmpty(drivingSide)) {
        DrivingSideUtils.setDrivingSide(drivingSide);
      }
      instructionView.updateManeuverView(bannerState);
      instructionView.updateDistanceText(bannerState);
      renderPrimaryBanner(bannerState);
      renderSecondaryBanner(bannerState);
      instructionView.updateInstructionList(bannerState);
    }
  }

  private void renderPrimaryBanner(BannerState bannerState) {
    BannerText primaryBanner = bannerState.primaryBanner;
    if (primaryBanner != null) {
      TextView primaryText = instructionView.upcomingPrimaryText;

      // A builder is made only for a non-null, non-empty component list. Otherwise the primary
      // text view keeps its previous text.
      BannerTextBuilder textBuilder =
              primaryBanner.components() == null || primaryBanner.components() == null
                      || primaryBanner.components().isEmpty() ? null
                      : new BannerTextBuilder(primaryText, primaryBanner.components());
      if (textBuilder != null) {
        textBuilder.refreshText();
      }
    }
  }

  private void renderSecondaryBanner(BannerState bannerState) {
    if (bannerState.secondaryBanner != null) {
      // The layout switch runs only while the secondary text is GONE, so consecutive states that
      // both carry a secondary banner do not reapply it.
      if (instructionView.upcomingSecondaryText.getVisibility() == View.GONE) {
        instructionView.upcomingSecondaryText.setVisibility(View.VISIBLE);
        // The primary text shrinks to one line to leave room for the visible secondary line.
        instructionView.upcomingPrimaryText.setMaxLines(1);
        if (instructionView.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
          ConstraintLayout.LayoutParams params =
                  (ConstraintLayout.LayoutParams) instructionView.bannerTextLayout.getLayoutParams();
          // The bias is 0.65 with a secondary banner and 0.5 without, and the elevation is 4 in
          // both. setLayoutParams is what applies the mutated params.
          params.verticalBias = 0.65f;
          ViewCompat.setElevation(instructionView.bannerTextLayout, 4.0f);
          instructionView.bannerTextLayout.setLayoutParams(params);
        }
      }

      TextView secondaryText = instructionView.upcomingSecondaryText;

      BannerTextBuilder textBuilder =
              bannerState.secondaryBanner.components() == null
                      || bannerState.secondaryBanner.components() == null
                      || bannerState.secondaryBanner.components().isEmpty()
                      ? null
                      : new BannerTextBuilder(secondaryText, bannerState.secondaryBanner.components());
      if (textBuilder != null) {
        textBuilder.refreshText();
      }
    } else {
      // Unlike the show branch, this hide branch runs on every update without a secondary banner
      // and restores up to three primary lines.
      instructionView.upcomingPrimaryText.setMaxLines(3);
      instructionView.upcomingSecondaryText.setVisibility(View.GONE);
      if (instructionView.getContext().getResources().getConfiguration().orientation
              == Configuration.ORIENTATION_PORTRAIT) {
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) instructionView.bannerTextLayout.getLayoutParams();
        params.verticalBias = 0.5f;
        ViewCompat.setElevation(instructionView.bannerTextLayout, 4.0f);
        instructionView.bannerTextLayout.setLayoutParams(params);
      }
    }
  }
}
