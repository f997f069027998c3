/*
 * Turns navigation milestones into speech, banner updates and arrival checks on the shared view
 * model. A voice milestone becomes an announcement whose text the dispatcher's speech listener may
 * rewrite before it is played. A banner milestone's instructions, possibly replaced by the banner
 * listener, are published as a BannerInstructionModel. A voice milestone that is not a banner
 * milestone instead derives the banner from the current step, but only while routing is offline.
 * Every call ends with the arrival check.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.navigation.core.milestone.BannerInstructionMilestone;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.offline.RouteSource;
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry;
import ai.garvevel.navigation.internal.ui.BannerInstructionModel;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncementBuilder;

import android.location.Location;

public final class NavigationListenerJ implements MilestoneEventListener {
    public final NavigationViewModel viewModel;

    public NavigationListenerJ(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onMilestoneEvent(NavProgress note, String str, Milestone milestone) {
        boolean isVoiceMilestone = milestone instanceof VoiceInstructionMilestone;
        if (isVoiceMilestone) {
            SpeechAnnouncementBuilder builder = new SpeechAnnouncementBuilder();
            builder.voiceInstructionMilestone = (VoiceInstructionMilestone) milestone;
            SpeechAnnouncement speech = builder.build();
            SpeechAnnouncementListener speechListener;
            NavigationViewEventDispatcher dispatcher = viewModel.viewEventDispatcher;
            // Both the dispatcher and its speech listener must be non-null, and the assignment
            // inside the condition runs only when the dispatcher exists.
            if (dispatcher != null && (speechListener = dispatcher.speechAnnouncementListener) != null) {
                String announcement = speechListener.willVoice(speech);
                // The new builder gets only the returned text, so the played announcement no
                // longer carries the milestone set above.
                speech = new SpeechAnnouncementBuilder().announcement(announcement).build();
            }
            viewModel.speechPlayer.play(speech);
        }

        if (milestone instanceof BannerInstructionMilestone) {
            BannerInstructions banner = ((BannerInstructionMilestone) milestone).getBannerInstructions();
            BannerInstructionsListener bannerListener;
            NavigationViewEventDispatcher dispatcher = viewModel.viewEventDispatcher;
            if (dispatcher != null && (bannerListener = dispatcher.bannerInstructionsListener) != null) {
                banner = bannerListener.willDisplay(banner);
            }
            // A listener returning null suppresses this update and leaves the previous banner
            // model in place.
            if (banner != null) {
                BannerInstructionModel bannerModel = new BannerInstructionModel(viewModel.distanceFormatter, note, banner);
                viewModel.bannerInstructionModel.setValue(bannerModel);
            }
        } else if (isVoiceMilestone && note != null) {
            // The registry's last successful source decides. When it is neither Online nor
            // Offline, the live connection status is used instead, computed fresh if the LiveData
            // holds null.
            RouteSource currentSource = RoutingStrategyRegistry.getLastSuccessfulSource();
            boolean isOfflineMode;
            if (currentSource == RouteSource.Offline) {
                isOfflineMode = true;
            } else if (currentSource == RouteSource.Online) {
                isOfflineMode = false;
            } else {
                RouteConnectionStatus status = (RouteConnectionStatus) viewModel.routeConnectionStatusLiveData.getValue();
                if (status == null) {
                    status = viewModel.computeConnectionStatus();
                }
                isOfflineMode = status == RouteConnectionStatus.OFFLINE;
            }
            // Offline routes get their banner from the current step, looked up a speed-based distance ahead.
            if (isOfflineMode) {
                LegProgress legProgress;
                StepProgress stepProgress;
                LegStep currentStep;
                BannerInstructions instructions;
                if ((legProgress = note.currentLegProgress) != null &&
                        (stepProgress = legProgress.currentStepProgress) != null &&
                        (currentStep = stepProgress.currentStep) != null) {
                    double distance = stepProgress.distanceRemaining;
                    Location lastLocation = note.lastLocation;
                    float speed = lastLocation != null ? lastLocation.getSpeed() : 0.0F;
                    // The buffer is the device speed in metres per second, capped at 50 and used
                    // as metres. For example, 120 remaining at 20 m/s gives a trigger of 100. At
                    // 70 m/s the cap gives 70, and 30 remaining at 40 m/s gives max(0, -10) = 0.
                    double approachBufferMeters = speed > 50.0F ? 50.0 : (speed > 0.0F ? (double) speed : 0.0);
                    double triggerDistance = Math.max(0.0, distance - approachBufferMeters);
                    instructions = viewModel.routeUtils.findCurrentBannerInstructions(currentStep, triggerDistance);
                } else {
                    instructions = null;
                }

                NavigationViewEventDispatcher dispatcher = viewModel.viewEventDispatcher;
                BannerInstructionsListener bannerListener;
                // The listener is called even when instructions is null, as happens when the
                // progress lacks a leg, a step progress or a current step.
                if (dispatcher != null && (bannerListener = dispatcher.bannerInstructionsListener) != null) {
                    instructions = bannerListener.willDisplay(instructions);
                }
                if (instructions != null) {
                    BannerInstructionModel bannerModel = new BannerInstructionModel(viewModel.distanceFormatter, note, instructions);
                    viewModel.bannerInstructionModel.setValue(bannerModel);
                }
            }
        }

        // Once isArrivalEvent returns true the flag stays set and is not checked again, while
        // checkArrival still runs on every milestone.
        if (!viewModel.arrivalCheckEnabled) {
            viewModel.arrivalCheckEnabled = viewModel.routeUtils.isArrivalEvent(note, milestone);
        }

        viewModel.checkArrival(note);
    }

}
