/*
 * Resolves the drawable resource for a turn-lane view from its drawable key, using a fixed table
 * filled once in the constructor.
 */
package ai.garvevel.navigation.ui.instruction.turnlane;

import ai.garvevel.navigation.ui.R;

import androidx.annotation.DrawableRes;

import java.util.HashMap;
import java.util.Map;

public class TurnLaneMap {

    /**
     * Keys are the strings returned by TurnLaneViewData.getDrawableKey; some keys share a
     * resource, for example draw_lane_straight_left_straight_only and
     * draw_lane_slight_straight_left_straight_only.
     */
    private final Map<String, Integer> drawableByLane;

    /**
     * Package-private, so only classes in this package can build the table.
     */
    TurnLaneMap() {
        drawableByLane = new HashMap<>();
        drawableByLane.put("draw_lane_slight_right", R.drawable.ic_turn_lane_slight_right);
        drawableByLane.put("draw_lane_slight_left", R.drawable.ic_turn_lane_slight_left);
        drawableByLane.put("draw_lane_right", R.drawable.ic_turn_lane_turn_right);
        drawableByLane.put("draw_lane_left", R.drawable.ic_turn_lane_turn_left);
        drawableByLane.put("draw_lane_straight", R.drawable.ic_turn_lane_straight);
        drawableByLane.put("draw_lane_uturn_right", R.drawable.ic_turn_lane_u_turn_right);
        drawableByLane.put("draw_lane_uturn_left", R.drawable.ic_turn_lane_u_turn_left);

        drawableByLane.put("draw_lane_straight_left", R.drawable.ic_urn_lane_staight_left);
        drawableByLane.put("draw_lane_straight_left_left_only", R.drawable.ic_urn_lane_staight_left_turn_left);
        drawableByLane.put("draw_lane_straight_left_straight_only", R.drawable.ic_turn_lane_staight_slight_left_stright_only);

        drawableByLane.put("draw_lane_fork_right", R.drawable.ic_turn_lane_fork_right_icon);
        drawableByLane.put("draw_lane_fork_left", R.drawable.ic_turn_lane_fork_left_icon);
        drawableByLane.put("draw_lane_merge_left", R.drawable.ic_turn_lane_merge_left);
        drawableByLane.put("draw_lane_merge_right", R.drawable.ic_turn_lane_merge_right);
        drawableByLane.put("draw_lane_sharp_left", R.drawable.ic_turn_lane_sharp_left);
        drawableByLane.put("draw_lane_sharp_right", R.drawable.ic_turn_lane_sharp_right);
        drawableByLane.put("draw_lane_slight_straight_left_left_only", R.drawable.ic_turn_lane_slight_straight_left_left_only);
        drawableByLane.put("draw_lane_slight_straight_left", R.drawable.ic_turn_lane_staight_slight_left);
        drawableByLane.put("draw_lane_slight_straight_left_straight_only", R.drawable.ic_turn_lane_staight_slight_left_stright_only);
    }

    /**
     * Any key without an entry, a null key included, falls back to the straight-lane icon, so
     * callers get a drawable even for lanes the table does not list.
     */
    public @DrawableRes
    int getTurnLaneDrawable(TurnLaneViewData value) {

        String keyLane = value.getDrawableKey();
        // The value is only unboxed in the second lookup, after this null check has ruled out a
        // missing entry.
        if (drawableByLane.get(value.getDrawableKey()) == null) {
            return R.drawable.ic_turn_lane_straight;
        } else {
            return drawableByLane.get(keyLane);
        }
    }

}
