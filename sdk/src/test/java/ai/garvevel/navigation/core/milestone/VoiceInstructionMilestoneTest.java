/*
 * Checks that VoiceInstructionMilestone fires once for a fix that jumps past two voice
 * instructions, and that it names the nearer one. NavigationState keeps the previous progress,
 * which isOccurring compares with the new one.
 */
package ai.garvevel.navigation.core.milestone;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.fetchTwoLegRoute;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.core.NavigationState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceInstructionMilestoneTest {

    @Test
    public void aFixPassingSeveralInstructionsAnnouncesOnlyTheNearestAndOnlyOnce() throws Exception {
        DirectionsRoute route = fetchTwoLegRoute();
        GarvevelNav nav = new GarvevelNav(RuntimeEnvironment.getApplication(), KEY, NavEngineConfig.builder().build());
        nav.updateRoute(route);
        NavigationState state = new NavigationState();
        VoiceInstructionMilestone milestone = new VoiceInstructionMilestone.Builder().build();
        // The length of the first leg; the fixes below are placed relative to its end.
        double firstLeg = route.legs().get(0).distance();

        // A first fix at the route's start gives the state a previous progress.
        state.computeProgress(nav, gpsFix(route, 0, 10, 5));
        // The next fix lies past both instructions of the step: "Head east" at its start and the
        // arrival 50 m before its end.
        NavProgress progress = state.computeProgress(nav, gpsFix(route, firstLeg - 40, 10, 5));
        assertTrue(milestone.isOccurring(state.previousProgress, progress));
        // The arrival instruction is announced, not "Head east".
        assertEquals("You have arrived at waypoint 1", milestone.getInstruction().formatInstruction(progress));

        // Ten metres further, no instruction lies between the two fixes, so nothing fires again.
        progress = state.computeProgress(nav, gpsFix(route, firstLeg - 30, 10, 5));
        assertFalse(milestone.isOccurring(state.previousProgress, progress));
    }
}
