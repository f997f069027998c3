/*
 * Inflates the collapsed navigation notification layout under Robolectric and checks that its
 * instruction text view and the ETA format string both resolve, so a missing resource or id fails
 * here rather than when a notification is built.
 */
package ai.garvevel.navigation.internal.core;

import static org.junit.Assert.assertNotNull;

import ai.garvevel.navigation.core.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationLayoutTest {
    @Test
    public void inflates() {
        Context c = RuntimeEnvironment.getApplication();
        // With a null parent the layout inflates detached, so only the view tree itself is
        // checked, not any parent layout parameters.
        View v = LayoutInflater.from(c).inflate(R.layout.collapsed_navigation_notification_layout, null);
        assertNotNull(v.findViewById(R.id.notificationInstructionText));
        assertNotNull(c.getString(R.string.eta_format));
    }
}
