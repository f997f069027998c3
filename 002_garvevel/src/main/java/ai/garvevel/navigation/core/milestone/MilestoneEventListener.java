package ai.garvevel.navigation.core.milestone;

import ai.garvevel.navigation.core.navigator.NavProgress;

/**
 * Called for each milestone that occurs, with the progress and the milestone's instruction text.
 */
public interface MilestoneEventListener {
    void onMilestoneEvent(NavProgress navProgress, String instruction, Milestone milestone);
}
