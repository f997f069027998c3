/*
 * Renders ManeuverView and TurnLaneView into 96 × 96 ARGB bitmaps using native graphics, then
 * compares where pixels are painted rather than which colour they are. icon and lane each
 * configure a view, and paint measures it at exactly SIZE, lays it out and draws it onto a bitmap
 * canvas. painted counts the pixels with non-zero alpha. Each test requires more than SIZE * SIZE
 * / 50 = 9216 / 50 = 184 painted pixels, so a blank drawing fails.
 */
package ai.garvevel.navigation.ui.instruction.maneuver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.navigation.ui.instruction.turnlane.LaneDrawingMethod;
import ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The maneuver icons of the banner and the instruction list, painted as the banner paints them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManeuverViewTest {
    private static final int SIZE = 96;

    /**
     * The EXACTLY specs force the view to measure to the full bitmap size before it draws.
     */
    private static Bitmap paint(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap icon(String type, String modifier, String drivingSide) {
        ManeuverView view = new ManeuverView(RuntimeEnvironment.getApplication());
        view.primaryColor = Color.BLACK;
        view.secondaryColor = Color.GRAY;
        view.setManeuver(type, modifier, drivingSide, null, 0f);
        return paint(view);
    }

    /** A lane of the turn-lane banner: red where the route goes, blue for the other directions. */
    private static Bitmap lane(LaneDrawingMethod method) {
        TurnLaneView view = new TurnLaneView(RuntimeEnvironment.getApplication());
        view.primaryColor = Color.RED;
        view.secondaryColor = Color.BLUE;
        view.updateMethodWithFlip(method, false);
        return paint(view);
    }

    private static int painted(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aLeftTurnIsTheRightTurnMirrored() {
        // Both icons use right-side driving, so only the modifier differs between them.
        Bitmap right = icon("turn", "right", "right");
        Bitmap left = icon("turn", "left", "right");
        assertTrue(painted(right) > SIZE * SIZE / 50);
        // The two bitmaps must differ, and then match as mirror images: right's pixel at x = 0 is
        // compared with left's at x = 95 in the same row.
        assertFalse(right.sameAs(left));
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                assertEquals(Color.alpha(right.getPixel(x, y)) > 0, Color.alpha(left.getPixel(SIZE - 1 - x, y)) > 0);
            }
        }
    }

    @Test
    public void eachKindOfManeuverHasItsOwnIcon() {
        Bitmap turn = icon("turn", "right", "right");
        Bitmap slight = icon("turn", "slight right", "right");
        Bitmap sharp = icon("turn", "sharp right", "right");
        Bitmap arrive = icon("arrive", "straight", "right");
        Bitmap roundabout = icon("roundabout", "right", "right");
        Bitmap uturn = icon("continue", "uturn", "right");
        // Every pair with i < j is compared; six icons give 15 pairs, and each pair must differ
        // somewhere.
        Bitmap[] icons = {turn, slight, sharp, arrive, roundabout, uturn};
        for (int i = 0; i < icons.length; i++) {
            assertTrue("icon " + i, painted(icons[i]) > SIZE * SIZE / 50);
            for (int j = i + 1; j < icons.length; j++) {
                assertFalse(i + " and " + j, icons[i].sameAs(icons[j]));
            }
        }
    }

    @Test
    public void aLaneTakenByItsOppositeTurnStillShowsTheFullTurnItAllows() {
        // Only alpha is compared, so the two lanes must cover the same pixels but may colour them
        // differently in red and blue.
        Bitmap allowed = lane(LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN);
        Bitmap taken = lane(LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_TURN);
        assertTrue(painted(allowed) > SIZE * SIZE / 50);
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                assertEquals(Color.alpha(allowed.getPixel(x, y)) > 0, Color.alpha(taken.getPixel(x, y)) > 0);
            }
        }
    }
}
