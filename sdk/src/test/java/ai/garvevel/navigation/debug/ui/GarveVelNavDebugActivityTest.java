/*
 * Checks that the older debug settings screen saves what is typed into it when the screen pauses,
 * with no save button involved. The first test opens the screen through the intent that
 * DebugTools.startDebug records, edits two fields and the checkbox, pauses, and reads the saved
 * config back. The second test builds the screen directly and checks that an emptied field keeps
 * its saved value. Both tests first initialise NavDataManager with the application.
 */
package ai.garvevel.navigation.debug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;
import android.app.Activity;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The old debug settings screen opened by DebugTools.startDebug. */
@RunWith(RobolectricTestRunner.class)
public class GarveVelNavDebugActivityTest {

    @Test
    public void typedSettingsAreSavedWhenTheScreenPauses() {
        NavDataManager.init(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the start request instead of launching the activity. The test then
        // builds the screen from that recorded intent, so the launch path that startDebug uses is
        // covered.
        DebugTools.startDebug(host);
        ActivityController<GarveVelNavDebugActivity> controller = Robolectric.buildActivity(
                GarveVelNavDebugActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        GarveVelNavDebugActivity activity = controller.get();
        // Nothing has been saved, so 500 is the default interval.
        assertEquals("500", ((EditText) activity.findViewById(R.id.et_debug_interval)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_debug_interval)).setText("800");
        ((EditText) activity.findViewById(R.id.et_debug_displacement)).setText("5");
        // This click is what makes isDebugModel return true below.
        activity.findViewById(R.id.checkBox).performClick();
        // Saving happens on pause, so the values are read back only after this call.
        controller.pause();

        DebugLocationConfig config = DebugTools.getDebugLocationConfig(activity);
        assertTrue(config.isDebugModel());
        assertEquals(800, config.getInterVal());
        // No field for the fast interval was edited, and it comes back as 500.
        assertEquals(500, config.getFastInterval());
        assertEquals(5, config.getDisplacement());
    }

    /** A field left empty keeps its saved value; the other fields are still saved. */
    @Test
    public void anEmptyFieldKeepsItsSavedValueWhenTheScreenPauses() {
        NavDataManager.init(RuntimeEnvironment.getApplication());
        // Built with a plain intent, not one from startDebug.
        ActivityController<GarveVelNavDebugActivity> controller =
                Robolectric.buildActivity(GarveVelNavDebugActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_debug_interval)).setText("");
        ((EditText) controller.get().findViewById(R.id.et_debug_displacement)).setText("7");
        controller.pause();

        DebugLocationConfig config = DebugTools.getDebugLocationConfig(controller.get());
        // An empty field is not read as 0. The interval stays at its earlier value, 500, while the
        // edited displacement of 7 is still saved.
        assertEquals(500, config.getInterVal());
        assertEquals(7, config.getDisplacement());
    }
}
