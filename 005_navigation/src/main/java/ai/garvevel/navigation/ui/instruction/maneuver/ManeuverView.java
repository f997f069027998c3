package ai.garvevel.navigation.ui.instruction.maneuver;

import ai.garvevel.navigation.internal.ui.ArrowIconPainter;
import ai.garvevel.navigation.internal.ui.BasicManeuverIcon;
import ai.garvevel.navigation.internal.ui.FlagIconPainter;
import ai.garvevel.navigation.internal.ui.ManeuverIconRenderer;
import ai.garvevel.navigation.internal.ui.ManeuverRenderer;
import ai.garvevel.navigation.internal.ui.ManeuverRendererThree;
import ai.garvevel.navigation.internal.ui.TurnIconPainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Icon of one maneuver: an arrival flag, a roundabout, a U-turn, a fork, a slight turn, or an
 * arrow turned by the maneuver's modifier. Left-side maneuvers are the right-side icons mirrored.
 * The route's direction is drawn in the primary colour, other roads in the secondary one.
 */
public class ManeuverView extends View {

    public int primaryColor = Color.WHITE;
    public int secondaryColor = Color.LTGRAY;

    @Nullable
    private String type;
    @Nullable
    private String modifier;
    @Nullable
    private String drivingSide;
    @Nullable
    private String uTurnDirection;
    private final PointF size = new PointF();

    public ManeuverView(Context context) {
        super(context);
    }

    public ManeuverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param type           the maneuver type ("turn", "fork", "roundabout", "arrive", ...)
     * @param modifier       its direction ("left", "slight right", "uturn", ...), may be null
     * @param drivingSide    "left" or "right"; decides the side a U-turn goes to
     * @param uTurnDirection "left" or "right" to force the U-turn side, or null
     * @param degrees        the exit angle of a roundabout, 0 when unknown; the roundabout icon
     *                       does not depend on it
     */
    public void setManeuver(@Nullable String type, @Nullable String modifier, @Nullable String drivingSide,
                            @Nullable String uTurnDirection, float degrees) {
        this.type = type;
        this.modifier = modifier;
        this.drivingSide = drivingSide;
        this.uTurnDirection = uTurnDirection;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (type == null && modifier == null) {
            return;
        }
        size.set(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size.x <= 0 || size.y <= 0) {
            return;
        }
        String mod = modifier == null ? "" : modifier;
        boolean left = mod.contains("left");
        ManeuverRenderer renderer;
        float angle = 0f;
        if ("arrive".equals(type)) {
            renderer = new FlagIconPainter();
            left = false;
        } else if (type != null && (type.contains("roundabout") || type.contains("rotary"))) {
            renderer = new ManeuverIconRenderer();
            // Traffic keeping left goes round clockwise: the icon is mirrored.
            left = "left".equals(drivingSide);
        } else if ("uturn".equals(mod)) {
            renderer = new ManeuverRendererThree();
            // The icon turns left, as in right-hand traffic; left-hand traffic turns right.
            String side = uTurnDirection != null ? uTurnDirection : ("left".equals(drivingSide) ? "right" : "left");
            left = "right".equals(side);
        } else if ("fork".equals(type)) {
            renderer = new ArrowIconPainter();
        } else if (mod.startsWith("slight")) {
            renderer = new TurnIconPainter();
        } else {
            renderer = new BasicManeuverIcon();
            if (mod.startsWith("sharp")) {
                angle = 135f;
            } else if (mod.equals("left") || mod.equals("right")) {
                angle = 90f;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (left) {
            canvas.scale(-1f, 1f, size.x / 2f, 0f);
        }
        renderer.draw(canvas, primaryColor, secondaryColor, size, angle);
        canvas.restore();
    }
}
