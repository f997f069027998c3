/*
 * Renders one turn-lane icon onto an Android canvas. There are two ways to describe the lane.
 * updateMethodWithFlip takes an explicit drawing method and a left/right flag, and updateLaneView
 * takes a lane's indications with the maneuver type and modifier. Both replace laneState with a
 * new LaneDrawingInfo and call invalidate, so the change appears on the next onDraw. In layout
 * tools onDraw paints a fixed up-arrow preview; otherwise it passes laneState's drawing method to
 * drawLane. drawLane settles the flip and then switches on the method: the three
 * opposite-turn-or-turn cases draw their paths inline, and every other listed case calls a
 * LaneDrawer routine. Colors are loaded from theme attributes at inflation, and viewSize is
 * refreshed on each measure pass.
 */
package ai.garvevel.navigation.ui.instruction.turnlane;

import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.navigation.internal.ui.ArrowPaintCache;
import ai.garvevel.navigation.internal.ui.LaneDrawer;
import ai.garvevel.navigation.internal.ui.LaneDrawingInfo;
import ai.garvevel.navigation.internal.ui.NavigationColors;
import ai.garvevel.navigation.internal.ui.PathScaleHelper;
import ai.garvevel.navigation.internal.ui.RectHeightMath;
import ai.garvevel.navigation.internal.ui.RectWidthMath;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Stack;

/**
 * All drawing state sits in public, non-final fields, so other code may assign colors, size or
 * laneState directly. The update methods call invalidate, which must run on the UI thread, so lane
 * updates belong on that thread as well.
 */
public class TurnLaneView extends View {

  /**
   * Current lane description, null until updateMethodWithFlip or updateLaneView runs. onDraw
   * outside edit mode and drawLane both dereference it with no null check, so one of those updates
   * must happen before the first real draw. Each update replaces the object instead of mutating
   * it.
   */
  public LaneDrawingInfo laneState;
  /**
   * Non-highlight color. Most cases without a USING_ suffix pass only this color to LaneDrawer,
   * the combined USING_ cases pass it as the second color, and the inline opposite-turn cases
   * paint their unhighlighted arrow with it.
   */
  public int secondaryColor;
  /**
   * Highlight color, used by the USING_ cases and by the whole edit-mode preview. Both colors stay
   * 0 (transparent in ARGB) when the view is built in code, because only onFinishInflate loads
   * them.
   */
  public int primaryColor;
  /**
   * Set only by updateLaneView: true only when the lane's valid() returned TRUE.
   * updateMethodWithFlip leaves the previous value in place, and no drawing path in this class
   * reads it.
   */
  public boolean valid;
  /**
   * Measured width in x and height in y, in pixels, replaced on every onMeasure and null before
   * the first one. The edit-mode preview and many LaneDrawer calls receive it.
   */
  public PointF viewSize;

  /**
   * Plain constructor for creating the view in code. No theme colors are read here, so both color
   * fields keep 0 until set by hand.
   */
  public TurnLaneView(Context context) {
    super(context);
  }

  /**
   * Constructor used by XML inflation. attrs may be null and is only forwarded to View; no custom
   * attributes are read from it.
   */
  public TurnLaneView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * defStyleAttr goes straight to View; colors are still read later, in onFinishInflate, not from
   * this style.
   */
  public TurnLaneView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * The framework calls this only after inflating the view from XML, which is why colors set here
   * exist only for XML-inflated instances.
   */
  @Override
  public final void onFinishInflate() {
    // View requires subclasses to call through to super here.
    super.onFinishInflate();
    // Each color comes from NavigationColors.loadColor, given a theme attribute id plus a resource
    // name. The colors are read once, so a later theme change is not picked up unless the fields
    // are assigned again.
    primaryColor = NavigationColors.loadColor(getContext(), R.attr.navViewBannerManeuverPrimary, "navigation_view_banner_maneuver_primary");
    // Independent of the primary lookup, so the order of the two loads does not matter.
    secondaryColor = NavigationColors.loadColor(getContext(), R.attr.navViewBannerManeuverSecondary,"navigation_view_banner_maneuver_secondary_color");
  }

  /**
   * Keeps View's default measuring and only records the result for drawing.
   */
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Must run first so getMeasuredWidth and getMeasuredHeight hold this pass's values. With
    // View's default rules, EXACTLY and AT_MOST specs yield the spec size (wrap_content in a
    // 200-pixel parent gives 200), and UNSPECIFIED yields the suggested minimum.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The PointF is allocated once and then updated in place, so a measure pass allocates nothing
    // and holders of the same reference see the new size.
    if (viewSize == null) {
      viewSize = new PointF(getMeasuredWidth(), getMeasuredHeight());
    } else {
      viewSize.set(getMeasuredWidth(), getMeasuredHeight());
    }
  }

  /**
   * Sets the lane from a drawing method and flip flag that are already chosen, skipping the
   * indication-to-method mapping that updateLaneView uses. The symmetric-asymmetry override in
   * drawLane still applies to whatever LaneDrawingInfo this builds.
   */
  public final void updateMethodWithFlip(LaneDrawingMethod drawingMethod, boolean drawnOnLeft) {
    this.laneState = new LaneDrawingInfo(drawingMethod, drawnOnLeft);
    // invalidate only schedules onDraw, so the new laneState is painted on a later frame, not
    // during this call.
    invalidate();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // isInEditMode is true only inside layout tools, where no laneState has been set. This branch
    // paints a static preview so the view is visible there without lane data.
    if (isInEditMode()) {
      // Preview for the layout editor: a straight arrow in the primary color
      int color = this.primaryColor;
      PointF size = this.viewSize;
      // 30×30 design frame that resizingBehaviorApply receives as the target, together with
      // ArrowPaintCache.originalFrame.
      RectF frame = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
      LanesStyleKit.ResizingBehavior resizing = LanesStyleKit.ResizingBehavior.AspectFit;
      // Starts with one identity matrix. Every translate and scale applied to the canvas inside
      // the inner save is repeated on its top matrix with postTranslate and postScale, so the
      // matrix tracks the same transform.
      Stack<Matrix> currentTransformation = new Stack<>();
      currentTransformation.push(new Matrix());
      // Paint, rects and paths are static fields of ArrowPaintCache, reused across draws instead
      // of allocated per frame. Because they are shared, each one is reset or fully set before it
      // is read below.
      Paint paint = ArrowPaintCache.paint;
      // Uniform factor from the 30-unit design to the measured size. For a 90×60 view it is
      // min(90/30, 60/30) = 2, so the arrow fits the shorter side and keeps its proportions.
      float scale = Math.min(size.x / 30.0f, size.y / 30.0f);
      // Outer save, undone by the last of the two closing restores, so the frame translation and
      // scale do not leak past this preview.
      canvas.save();
      RectF resizedFrame = ArrowPaintCache.resizedFrame;
      // resizedFrame is passed as the output and read right after, so this call must come before
      // the translate and scale that use it.
      LaneDrawer.resizingBehaviorApply(resizing, ArrowPaintCache.originalFrame, frame, resizedFrame);
      canvas.translate(resizedFrame.left, resizedFrame.top);
      // Maps the 30-unit frame onto resizedFrame. If resizedFrame is exactly 30×30 at the origin,
      // both factors are 1 and nothing moves.
      canvas.scale(resizedFrame.width() / 30.0f, resizedFrame.height() / 30.0f);
      // Stores the full measured bounds (0, 0, width, height) in the shared cache.
      ArrowPaintCache.viewFrame.set(0.0f, 0.0f, size.x, size.y);
      RectF group = ArrowPaintCache.group;
      // The arrow's own box, 12.02 wide and 24 tall in design units. Every head coordinate below
      // is a fraction of this box.
      group.set(0.0f, 0.0f, 12.02f, 24.0f);
      // Inner save isolates the (9, 3) offset and the measured scale; the first closing restore
      // undoes it.
      canvas.save();
      // Places the 12.02×24 group inside the 30×30 frame: 9 + 12.02 = 21.02 leaves about 9 units
      // on the right, and 3 + 24 = 27 leaves 3 below, so the arrow sits centred horizontally.
      canvas.translate(9.0f, 3.0f);
      currentTransformation.peek().postTranslate(9.0f, 3.0f);
      // Applied on top of the frame scale, so the total factor is their product. With a 30×30
      // resizedFrame and a 90×60 view the group is drawn at 2×.
      canvas.scale(scale, scale);
      currentTransformation.peek().postScale(scale, scale);

      // Arrow stem
      RectF rectangleRect = ArrowPaintCache.rectangleRect;
      // Stem covers x 4 to 8 and y 8 to 24 of the group: 4 wide, centred on x 6 of the 12.02
      // width. It starts at y 8 so it overlaps the head, whose lowest points lie near 24 × 0.41608
      // ≈ 9.99, leaving no seam between the shapes.
      rectangleRect.set(4.0f, 8.0f, 8.0f, 24.0f);
      Path rectanglePath = ArrowPaintCache.rectanglePath;
      // Clears the cached path's earlier contours; without this, each draw would append one more
      // rectangle to the shared path.
      rectanglePath.reset();
      rectanglePath.addRect(rectangleRect, Path.Direction.CW);
      // reset drops whatever an earlier draw left on the shared paint, so anti-aliasing, fill
      // style and color are all set fresh.
      paint.reset();
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      canvas.drawPath(rectanglePath, paint);

      // Arrow head
      ArrowPaintCache.bezierRect.set(0.0f, 0.0f, 12.02f, 9.99f);
      Path bezierPath = ArrowPaintCache.bezierPath;
      // Cleared before rebuilding, for the same reason as rectanglePath.
      bezierPath.reset();
      // Starts at the head's left inner corner. The x fraction 0.33372 matches the stem's left
      // edge, since 4/12.02 ≈ 0.333. In lineTo calls y is computed inline, for example 24 × 0.4135
      // + 0 = 9.924. In cubicTo calls y goes through RectHeightMath.fraction, and x always goes
      // through RectWidthMath.fraction.
      bezierPath.moveTo(RectWidthMath.fraction(group, 0.33372f, group.left), group.height() * 0.4135f + group.top);
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.33414f, group.left), group.height() * 0.36075f + group.top);
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.33397f, group.left), group.height() * 0.36096f + group.top);
      // These three curves round the neck where the stem's left edge turns outward into the left
      // barb, rising from about 0.361 to 0.331 of the height.
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.33397f, group.left), RectHeightMath.fraction(group, 0.35842f, group.top),
        RectWidthMath.fraction(group, 0.33364f, group.left), RectHeightMath.fraction(group, 0.35542f, group.top),
        RectWidthMath.fraction(group, 0.33364f, group.left), RectHeightMath.fraction(group, 0.35262f, group.top));
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.33364f, group.left), RectHeightMath.fraction(group, 0.3405f, group.top),
        RectWidthMath.fraction(group, 0.31766f, group.left), RectHeightMath.fraction(group, 0.33075f, group.top),
        RectWidthMath.fraction(group, 0.29345f, group.left), RectHeightMath.fraction(group, 0.33075f, group.top));
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.29096f, group.left), RectHeightMath.fraction(group, 0.33075f, group.top),
        RectWidthMath.fraction(group, 0.28796f, group.left), RectHeightMath.fraction(group, 0.33079f, group.top),
        RectWidthMath.fraction(group, 0.28563f, group.left), RectHeightMath.fraction(group, 0.331f, group.top));
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.28588f, group.left), group.height() * 0.33087f + group.top);
      // Long straight edge along the underside of the left barb, out to an x fraction of about
      // 0.059 at 0.372 of the height.
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.05882f, group.left), group.height() * 0.37217f + group.top);
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.05916f, group.left), group.height() * 0.37212f + group.top);
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.05416f, group.left), RectHeightMath.fraction(group, 0.37312f, group.top),
        RectWidthMath.fraction(group, 0.04867f, group.left), RectHeightMath.fraction(group, 0.37371f, group.top),
        RectWidthMath.fraction(group, 0.04293f, group.left), RectHeightMath.fraction(group, 0.37371f, group.top));
      // Rounds the left barb's tip, which touches group.left, the leftmost point of the whole
      // arrow.
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.01922f, group.left), RectHeightMath.fraction(group, 0.37371f, group.top),
        group.left, RectHeightMath.fraction(group, 0.36408f, group.top),
        group.left, RectHeightMath.fraction(group, 0.35221f, group.top));
      bezierPath.cubicTo(group.left, RectHeightMath.fraction(group, 0.346f, group.top),
        RectWidthMath.fraction(group, 0.00516f, group.left), RectHeightMath.fraction(group, 0.34033f, group.top),
        RectWidthMath.fraction(group, 0.01356f, group.left), RectHeightMath.fraction(group, 0.33642f, group.top));
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.01331f, group.left), group.height() * 0.3365f + group.top);
      // Apex of the head: near the horizontal middle (fraction 0.50046) at group.top, the highest
      // point drawn.
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.50046f, group.left), group.top);
      // Right barb edge down to 0.339 of the height. The right side reuses the left side's
      // fractions reflected, for example 1 − 0.01331 = 0.98669.
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.98669f, group.left), group.height() * 0.33908f + group.top);
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.98644f, group.left), group.height() * 0.339f + group.top);
      // Rounds the right barb's tip, touching group.width() + group.left, which is 12.02 for this
      // group.
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.99484f, group.left), RectHeightMath.fraction(group, 0.34292f, group.top),
        group.width() + group.left, RectHeightMath.fraction(group, 0.34862f, group.top),
        group.width() + group.left, RectHeightMath.fraction(group, 0.35483f, group.top));
      bezierPath.cubicTo(group.width() + group.left, RectHeightMath.fraction(group, 0.36671f, group.top),
        RectWidthMath.fraction(group, 0.98078f, group.left), RectHeightMath.fraction(group, 0.37629f, group.top),
        RectWidthMath.fraction(group, 0.95707f, group.left), RectHeightMath.fraction(group, 0.37629f, group.top));
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.95133f, group.left), RectHeightMath.fraction(group, 0.37629f, group.top),
        RectWidthMath.fraction(group, 0.94584f, group.left), RectHeightMath.fraction(group, 0.37575f, group.top),
        RectWidthMath.fraction(group, 0.94084f, group.left), RectHeightMath.fraction(group, 0.37471f, group.top));
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.94118f, group.left), group.height() * 0.37475f + group.top);
      // Underside of the right barb back in toward the neck, mirroring the edge to x ≈ 0.059 on
      // the left.
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.71412f, group.left), group.height() * 0.33346f + group.top);
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.71437f, group.left), group.height() * 0.33358f + group.top);
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.71204f, group.left), RectHeightMath.fraction(group, 0.33342f, group.top),
        RectWidthMath.fraction(group, 0.70904f, group.left), RectHeightMath.fraction(group, 0.33333f, group.top),
        RectWidthMath.fraction(group, 0.70655f, group.left), RectHeightMath.fraction(group, 0.33333f, group.top));
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.68234f, group.left), RectHeightMath.fraction(group, 0.33333f, group.top),
        RectWidthMath.fraction(group, 0.66636f, group.left), RectHeightMath.fraction(group, 0.34308f, group.top),
        RectWidthMath.fraction(group, 0.66636f, group.left), RectHeightMath.fraction(group, 0.35521f, group.top));
      bezierPath.cubicTo(RectWidthMath.fraction(group, 0.66636f, group.left), RectHeightMath.fraction(group, 0.358f, group.top),
        RectWidthMath.fraction(group, 0.66603f, group.left), RectHeightMath.fraction(group, 0.361f, group.top),
        RectWidthMath.fraction(group, 0.66603f, group.left), RectHeightMath.fraction(group, 0.36354f, group.top));
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.66586f, group.left), group.height() * 0.36338f + group.top);
      // Ends at the right inner corner, fraction 0.66628 (8/12.02 ≈ 0.666, the stem's right edge).
      // The contour is left open; a filled path is closed implicitly when drawn.
      bezierPath.lineTo(RectWidthMath.fraction(group, 0.66628f, group.left), group.height() * 0.41608f + group.top);
      paint.reset();
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
      // The fill rule is stored on the path and used when drawPath runs, so setting it after the
      // outline is built still takes effect.
      bezierPath.setFillType(Path.FillType.EVEN_ODD);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      canvas.drawPath(bezierPath, paint);
      // The two restores match the two saves, returning the canvas to the state onDraw received.
      canvas.restore();
      canvas.restore();
    } else {
      // Only the method comes from this argument; drawLane still reads the flip and asymmetry from
      // laneState itself.
      drawLane(laneState.drawingMethod, canvas);
    }
  }

  /**
   * Draws one lane shape chosen by drawingMethod. The flip and asymmetry are always taken from
   * laneState, so laneState must be non-null even when drawingMethod is supplied separately.
   */
  public final void drawLane(LaneDrawingMethod drawingMethod, Canvas canvas) {
    // Local copy, so the symmetric override below never changes laneState.drawnOnLeft.
    boolean drawnOnLeft = laneState.drawnOnLeft;

    // For either symmetric asymmetry type the flip is forced to false, so such lanes are drawn in
    // their default orientation whatever drawnOnLeft held. All other types keep the stored flag.
    if (laneState.asymmetry == AsymmetricType.symmetricOff || laneState.asymmetry == AsymmetricType.symmetricOn) {
      drawnOnLeft = false;
    }

    // Most cases without a USING_ suffix pass only secondaryColor, and the combined USING_ cases
    // pass primaryColor then secondaryColor. Extra arguments differ per LaneDrawer routine: some
    // take viewSize, and two take an explicit 30×30 frame with AspectFit. Each call must match
    // that routine's own signature.
    switch (drawingMethod) {
      case DRAW_LANE_STRAIGHT:
        // drawSTRAIGHT receives no drawnOnLeft, so the flip has no effect on this case.
        LaneDrawer.drawSTRAIGHT(canvas, secondaryColor);
        break;
      case DRAW_LANE_SLIGHT_TURN:
        LaneDrawer.drawSLIGHTTURN(canvas, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_TURN:
        // TURN and SHARP_TURN are given the same 30×30 AspectFit frame as the edit-mode preview,
        // and a new RectF is allocated on every draw of these cases.
        LaneDrawer.drawTURN(canvas, new RectF(
          0.0f,
          0.0f,
          30.0f, 30.0f), LanesStyleKit.ResizingBehavior.AspectFit, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SHARP_TURN:
        LaneDrawer.drawSHARPTURN(canvas, new RectF(
          0.0f,
          0.0f,
          30.0f, 30.0f), LanesStyleKit.ResizingBehavior.AspectFit, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_UTURN:
        LaneDrawer.drawUTURN(canvas, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN:
        LaneDrawer.drawSTRAIGHTORTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SHARP_TURN:
        LaneDrawer.drawSTRAIGHTORSHARPTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORSHARPTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_SHARP_TURN:
        LaneDrawer.drawSTRAIGHTORSHARPTURNSHARPTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_TURN:
        LaneDrawer.drawSLIGHTTURNORTURN(canvas, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSLIGHTTURNORTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_TURN:
        LaneDrawer.drawSLIGHTTURNORTURNTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN:
        LaneDrawer.drawSLIGHTTURNORSHARPTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SHARP_TURN:
        LaneDrawer.drawSLIGHTTURNORSHARPTURNSHARPTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSLIGHTTURNORSHARPTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_UTURN:
        LaneDrawer.drawSLIGHTTURNORUTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSLIGHTTURNORUTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_UTURN:
        LaneDrawer.drawSLIGHTTURNORUTURNUTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_SHARP_TURN:
        LaneDrawer.drawTURNORSHARPTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_SHARP_TURN_USING_SHARP_TURN:
        LaneDrawer.drawTURNORSHARPTURNSHARPTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_SHARP_TURN_USING_TURN:
        LaneDrawer.drawTURNORSHARPTURNTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_UTURN:
        LaneDrawer.drawTURNORUTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_UTURN_USING_TURN:
        LaneDrawer.drawTURNORUTURNTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_OR_UTURN_USING_UTURN:
        LaneDrawer.drawTURNORUTURNUTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITETURNORSLIGHTTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITETURNORSLIGHTTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_TURN:
        LaneDrawer.drawOPPOSITETURNORSLIGHTTURNOPPOSITETURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORTURNTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_OPPOSITE_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORTURNOPPOSITESLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSLIGHTTURN(canvas, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSLIGHTTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSLIGHTTURNOPPOSITESLIGHTTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNORTURN(canvas, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN:
        LaneDrawer.drawSTRAIGHTORTURNORUTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORSLIGHTTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNOPPOSITESLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNOPPOSITESLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_USING_TURN:
        LaneDrawer.drawSTRAIGHTORTURNTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNORTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNORTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_TURN:
        LaneDrawer.drawSTRAIGHTORSLIGHTTURNORTURNTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORTURNORUTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_TURN:
        LaneDrawer.drawSTRAIGHTORTURNORUTURNTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_UTURN:
        LaneDrawer.drawSTRAIGHTORTURNORUTURNUTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNSLIGHTTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNOPPOSITETURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORTURNTURN(canvas, this.primaryColor, secondaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_TURN:
        LaneDrawer.drawOPPOSITETURNORSTRAIGHTORTURNOPPOSITETURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      // The single-shape USING_ cases reuse the plain routines with primaryColor in place of
      // secondaryColor. This line is the same drawSTRAIGHT call as DRAW_LANE_STRAIGHT with only
      // the color swapped.
      case DRAW_LANE_STRAIGHT_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHT(canvas, this.primaryColor);
        break;
      case DRAW_LANE_SLIGHT_TURN_USING_SLIGHT_TURN:
        LaneDrawer.drawSLIGHTTURN(canvas, this.primaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_TURN_USING_TURN:
        LaneDrawer.drawTURN(canvas, new RectF(
          0.0f,
          0.0f,
          30.0f, 30.0f), LanesStyleKit.ResizingBehavior.AspectFit, this.primaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_UTURN_USING_UTURN:
        LaneDrawer.drawSTRAIGHTORUTURNUTURN(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_UTURN:
        LaneDrawer.drawSTRAIGHTORUTURN(canvas, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_STRAIGHT_OR_UTURN_USING_STRAIGHT:
        LaneDrawer.drawSTRAIGHTORUTURNSTRAIGHT(canvas, this.primaryColor, secondaryColor, viewSize, drawnOnLeft);
        break;
      case DRAW_LANE_SHARP_TURN_USING_SHARP_TURN:
        LaneDrawer.drawSHARPTURN(canvas, new RectF(
          0.0f,
          0.0f,
          30.0f, 30.0f), LanesStyleKit.ResizingBehavior.AspectFit, this.primaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_UTURN_USING_UTURN:
        LaneDrawer.drawUTURN(canvas, this.primaryColor, drawnOnLeft);
        break;
      case DRAW_LANE_OPPOSITE_TURN_OR_TURN: {
        // Neither arrow is highlighted here, so both heads and both stems use secondaryColor.
        int color = this.secondaryColor;
        // Mirror the drawing horizontally when the lane is drawn on the left
        float flip = drawnOnLeft ? -1.0f : 1.0f;
        // The frame sits at the origin, so the translate below moves nothing. The drawn size comes
        // only from the fixed 3.5 scale, which maps the 30-unit group to 105 canvas pixels
        // whatever viewSize is.
        RectF frame = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
        new Paint();
        // Outer save, closed by the case's last restore, confines the 3.5 scale to this lane.
        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(3.5f, 3.5f);
        // Used only for its centre, (15, 15), which is handed to translateScale.
        RectF group = new RectF(0.0f, 0.0f, 30.0f, 30.0f);

        // Left arrow
        canvas.save();
        // translateScale receives the group centre, flip as the horizontal factor and 1 as the
        // vertical, and returns the path to fill. The coordinates that follow lie around the
        // origin, x from −11.85 to 11.85 and y from −11 to 12. The save/restore around each arrow
        // keeps whatever transform it applies from reaching the next arrow.
        Path leftHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        // Head of the arrow on the negative-x side, pointing outward to its tip at x −11.85, y
        // −4.98.
        leftHead.moveTo(-5.95f, -11.0f);
        leftHead.cubicTo(-6.2f, -10.84f, -6.02f, -11.0f, -6.13f, -10.94f);
        leftHead.cubicTo(-11.85f, -4.98f, -6.33f, -10.71f, -11.85f, -4.98f);
        leftHead.cubicTo(-6.16f, 0.86f, -11.85f, -4.98f, -6.28f, 0.73f);
        leftHead.cubicTo(-5.85f, 1.02f, -6.08f, 0.96f, -5.97f, 1.02f);
        leftHead.cubicTo(-5.63f, 1.02f, -5.44f, 0.79f, -5.44f, 0.79f);
        leftHead.cubicTo(-5.47f, 0.31f, -5.51f, 0.2f, -6.23f, -2.3f);
        leftHead.cubicTo(-5.85f, -2.8f, -6.27f, -2.8f, -6.08f, -2.99f);
        leftHead.cubicTo(-5.79f, -2.99f, -5.79f, -2.99f, -5.74f, -2.99f);
        leftHead.cubicTo(-4.68f, -2.99f, -5.62f, -3.0f, -4.68f, -2.99f);
        leftHead.lineTo(-4.73f, -6.99f);
        leftHead.cubicTo(-5.74f, -6.98f, -4.73f, -6.99f, -5.67f, -6.98f);
        leftHead.cubicTo(-5.9f, -6.99f, -5.79f, -6.99f, -5.84f, -6.99f);
        leftHead.cubicTo(-6.13f, -6.99f, -6.13f, -6.99f, -6.31f, -7.18f);
        leftHead.cubicTo(-5.52f, -10.29f, -6.28f, -7.68f, -5.55f, -10.18f);
        leftHead.cubicTo(-5.49f, -10.35f, -5.49f, -10.35f, -5.49f, -10.42f);
        leftHead.cubicTo(-5.9f, -11.0f, -5.49f, -10.77f, -5.67f, -11.0f);
        leftHead.lineTo(-5.95f, -11.0f);
        leftHead.close();
        // Paint defaults to FILL style, so the head is filled solid. Each shape gets its own
        // Paint, so the stem's stroke settings cannot affect it.
        Paint leftHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftHeadPaint.setColor(color);
        canvas.drawPath(leftHead, leftHeadPaint);
        // Stem runs from (0, 12) at the bottom centre up to y −1.44, bends over, and runs out to x
        // −8.8, ending inside the head, whose inner edge lies near x −4.7 to −6.3.
        Path leftStem = new Path();
        leftStem.moveTo(-0.0f, 12.0f);
        leftStem.lineTo(-0.05f, -1.44f);
        leftStem.cubicTo(-0.05f, -1.44f, -0.27f, -4.97f, -3.14f, -4.97f);
        leftStem.lineTo(-8.8f, -4.97f);
        Paint leftStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftStemPaint.setColor(color);
        // Stroke width is 4 local units, centred on the path, so the vertical part covers x −2 to
        // 2. The outer 3.5 scale alone makes that 14 pixels.
        leftStemPaint.setStrokeWidth(4.0f);
        leftStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(leftStem, leftStemPaint);
        // Returns to the outer 3.5-scaled state, so the second translateScale call starts from the
        // same transform as the first.
        canvas.restore();

        // Right arrow
        canvas.save();
        // Same centre and flip as the first arrow. Every coordinate below is the first arrow's
        // with x negated, so the pair is symmetric about the centre line before any flip.
        Path rightHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        rightHead.moveTo(5.95f, -11.0f);
        rightHead.cubicTo(6.2f, -10.84f, 6.02f, -11.0f, 6.13f, -10.94f);
        rightHead.cubicTo(11.85f, -4.98f, 6.33f, -10.71f, 11.85f, -4.98f);
        rightHead.cubicTo(6.16f, 0.86f, 11.85f, -4.98f, 6.28f, 0.73f);
        rightHead.cubicTo(5.85f, 1.02f, 6.08f, 0.96f, 5.97f, 1.02f);
        rightHead.cubicTo(5.63f, 1.02f, 5.44f, 0.79f, 5.44f, 0.79f);
        rightHead.cubicTo(5.47f, 0.31f, 5.51f, 0.2f, 6.23f, -2.3f);
        rightHead.cubicTo(5.85f, -2.8f, 6.27f, -2.8f, 6.08f, -2.99f);
        rightHead.cubicTo(5.79f, -2.99f, 5.79f, -2.99f, 5.74f, -2.99f);
        rightHead.cubicTo(4.68f, -2.99f, 5.62f, -3.0f, 4.68f, -2.99f);
        rightHead.lineTo(4.73f, -6.99f);
        rightHead.cubicTo(5.74f, -6.98f, 4.73f, -6.99f, 5.67f, -6.98f);
        rightHead.cubicTo(5.9f, -6.99f, 5.79f, -6.99f, 5.84f, -6.99f);
        rightHead.cubicTo(6.13f, -6.99f, 6.13f, -6.99f, 6.31f, -7.18f);
        rightHead.cubicTo(5.52f, -10.29f, 6.28f, -7.68f, 5.55f, -10.18f);
        rightHead.cubicTo(5.49f, -10.35f, 5.49f, -10.35f, 5.49f, -10.42f);
        rightHead.cubicTo(5.9f, -11.0f, 5.49f, -10.77f, 5.67f, -11.0f);
        rightHead.lineTo(5.95f, -11.0f);
        rightHead.close();
        Paint rightHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightHeadPaint.setColor(color);
        // Filled in the same non-highlight color as the first arrow.
        canvas.drawPath(rightHead, rightHeadPaint);
        Path rightStem = new Path();
        rightStem.moveTo(0.0f, 12.0f);
        rightStem.lineTo(0.05f, -1.44f);
        rightStem.cubicTo(0.05f, -1.44f, 0.27f, -4.97f, 3.14f, -4.97f);
        rightStem.lineTo(8.8f, -4.97f);
        // Stroked with the same width as the other stem, so the two trunks overlap near x 0.
        Paint rightStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightStemPaint.setColor(color);
        rightStemPaint.setStrokeWidth(4.0f);
        rightStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(rightStem, rightStemPaint);
        canvas.restore();
        // Closes the outer save; the canvas is back to its state on entry.
        canvas.restore();
        break;
      }
      // Same geometry as DRAW_LANE_OPPOSITE_TURN_OR_TURN; only the positive-x arrow is painted in
      // primaryColor.
      case DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_TURN: {
        int activeColor = this.primaryColor;
        int color = this.secondaryColor;
        // Flip works as in the plain case, so with drawnOnLeft the highlighted arrow moves to the
        // mirrored side along with its shape.
        float flip = drawnOnLeft ? -1.0f : 1.0f;
        RectF frame = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
        new Paint();
        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(3.5f, 3.5f);
        RectF group = new RectF(0.0f, 0.0f, 30.0f, 30.0f);

        // Opposite arrow
        canvas.save();
        // Unhighlighted arrow on the negative-x side, drawn first in secondaryColor.
        Path leftHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        leftHead.moveTo(-5.95f, -11.0f);
        leftHead.cubicTo(-6.2f, -10.84f, -6.02f, -11.0f, -6.13f, -10.94f);
        leftHead.cubicTo(-11.85f, -4.98f, -6.33f, -10.71f, -11.85f, -4.98f);
        leftHead.cubicTo(-6.16f, 0.86f, -11.85f, -4.98f, -6.28f, 0.73f);
        leftHead.cubicTo(-5.85f, 1.02f, -6.08f, 0.96f, -5.97f, 1.02f);
        leftHead.cubicTo(-5.63f, 1.02f, -5.44f, 0.79f, -5.44f, 0.79f);
        leftHead.cubicTo(-5.47f, 0.31f, -5.51f, 0.2f, -6.23f, -2.3f);
        leftHead.cubicTo(-5.85f, -2.8f, -6.27f, -2.8f, -6.08f, -2.99f);
        leftHead.cubicTo(-5.79f, -2.99f, -5.79f, -2.99f, -5.74f, -2.99f);
        leftHead.cubicTo(-4.68f, -2.99f, -5.62f, -3.0f, -4.68f, -2.99f);
        leftHead.lineTo(-4.73f, -6.99f);
        leftHead.cubicTo(-5.74f, -6.98f, -4.73f, -6.99f, -5.67f, -6.98f);
        leftHead.cubicTo(-5.9f, -6.99f, -5.79f, -6.99f, -5.84f, -6.99f);
        leftHead.cubicTo(-6.13f, -6.99f, -6.13f, -6.99f, -6.31f, -7.18f);
        leftHead.cubicTo(-5.52f, -10.29f, -6.28f, -7.68f, -5.55f, -10.18f);
        leftHead.cubicTo(-5.49f, -10.35f, -5.49f, -10.35f, -5.49f, -10.42f);
        leftHead.cubicTo(-5.9f, -11.0f, -5.49f, -10.77f, -5.67f, -11.0f);
        leftHead.lineTo(-5.95f, -11.0f);
        leftHead.close();
        Paint leftHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftHeadPaint.setColor(color);
        canvas.drawPath(leftHead, leftHeadPaint);
        Path leftStem = new Path();
        leftStem.moveTo(-0.0f, 12.0f);
        leftStem.lineTo(-0.05f, -1.44f);
        leftStem.cubicTo(-0.05f, -1.44f, -0.27f, -4.97f, -3.14f, -4.97f);
        leftStem.lineTo(-8.8f, -4.97f);
        Paint leftStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftStemPaint.setColor(color);
        leftStemPaint.setStrokeWidth(4.0f);
        leftStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(leftStem, leftStemPaint);
        canvas.restore();

        // Turn arrow, highlighted
        canvas.save();
        // Drawn second, so where its stem overlaps the other one near x 0, primaryColor ends up on
        // top. Both stems start at (0, 12) and rise to y −1.44 at x ±0.05.
        Path rightHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        rightHead.moveTo(5.95f, -11.0f);
        rightHead.cubicTo(6.2f, -10.84f, 6.02f, -11.0f, 6.13f, -10.94f);
        rightHead.cubicTo(11.85f, -4.98f, 6.33f, -10.71f, 11.85f, -4.98f);
        rightHead.cubicTo(6.16f, 0.86f, 11.85f, -4.98f, 6.28f, 0.73f);
        rightHead.cubicTo(5.85f, 1.02f, 6.08f, 0.96f, 5.97f, 1.02f);
        rightHead.cubicTo(5.63f, 1.02f, 5.44f, 0.79f, 5.44f, 0.79f);
        rightHead.cubicTo(5.47f, 0.31f, 5.51f, 0.2f, 6.23f, -2.3f);
        rightHead.cubicTo(5.85f, -2.8f, 6.27f, -2.8f, 6.08f, -2.99f);
        rightHead.cubicTo(5.79f, -2.99f, 5.79f, -2.99f, 5.74f, -2.99f);
        rightHead.cubicTo(4.68f, -2.99f, 5.62f, -3.0f, 4.68f, -2.99f);
        rightHead.lineTo(4.73f, -6.99f);
        rightHead.cubicTo(5.74f, -6.98f, 4.73f, -6.99f, 5.67f, -6.98f);
        rightHead.cubicTo(5.9f, -6.99f, 5.79f, -6.99f, 5.84f, -6.99f);
        rightHead.cubicTo(6.13f, -6.99f, 6.13f, -6.99f, 6.31f, -7.18f);
        rightHead.cubicTo(5.52f, -10.29f, 6.28f, -7.68f, 5.55f, -10.18f);
        rightHead.cubicTo(5.49f, -10.35f, 5.49f, -10.35f, 5.49f, -10.42f);
        rightHead.cubicTo(5.9f, -11.0f, 5.49f, -10.77f, 5.67f, -11.0f);
        rightHead.lineTo(5.95f, -11.0f);
        rightHead.close();
        Paint rightHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // activeColor is applied to this head and its stem only.
        rightHeadPaint.setColor(activeColor);
        canvas.drawPath(rightHead, rightHeadPaint);
        Path rightStem = new Path();
        rightStem.moveTo(0.0f, 12.0f);
        rightStem.lineTo(0.05f, -1.44f);
        rightStem.cubicTo(0.05f, -1.44f, 0.27f, -4.97f, 3.14f, -4.97f);
        rightStem.lineTo(8.8f, -4.97f);
        Paint rightStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightStemPaint.setColor(activeColor);
        rightStemPaint.setStrokeWidth(4.0f);
        rightStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(rightStem, rightStemPaint);
        canvas.restore();
        // Closes the outer save after both arrows.
        canvas.restore();
        break;
      }
      // Reverse of the USING_TURN case: the positive-x arrow is drawn first in secondaryColor and
      // the negative-x arrow last in primaryColor. Because the last arrow drawn wins, the shared
      // trunk shows the highlight.
      case DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_OPPOSITE_TURN: {
        int activeColor = this.primaryColor;
        int color = this.secondaryColor;
        float flip = drawnOnLeft ? -1.0f : 1.0f;
        RectF frame = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
        new Paint();
        canvas.save();
        canvas.translate(frame.left, frame.top);
        canvas.scale(3.5f, 3.5f);
        RectF group = new RectF(0.0f, 0.0f, 30.0f, 30.0f);

        // Turn arrow
        canvas.save();
        // Unhighlighted positive-x arrow; it must come first so the highlighted arrow covers the
        // overlapping stem.
        Path rightHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        rightHead.moveTo(5.95f, -11.0f);
        rightHead.cubicTo(6.2f, -10.84f, 6.02f, -11.0f, 6.13f, -10.94f);
        rightHead.cubicTo(11.85f, -4.98f, 6.33f, -10.71f, 11.85f, -4.98f);
        rightHead.cubicTo(6.16f, 0.86f, 11.85f, -4.98f, 6.28f, 0.73f);
        rightHead.cubicTo(5.85f, 1.02f, 6.08f, 0.96f, 5.97f, 1.02f);
        rightHead.cubicTo(5.63f, 1.02f, 5.44f, 0.79f, 5.44f, 0.79f);
        rightHead.cubicTo(5.47f, 0.31f, 5.51f, 0.2f, 6.23f, -2.3f);
        rightHead.cubicTo(5.85f, -2.8f, 6.27f, -2.8f, 6.08f, -2.99f);
        rightHead.cubicTo(5.79f, -2.99f, 5.79f, -2.99f, 5.74f, -2.99f);
        rightHead.cubicTo(4.68f, -2.99f, 5.62f, -3.0f, 4.68f, -2.99f);
        rightHead.lineTo(4.73f, -6.99f);
        rightHead.cubicTo(5.74f, -6.98f, 4.73f, -6.99f, 5.67f, -6.98f);
        rightHead.cubicTo(5.9f, -6.99f, 5.79f, -6.99f, 5.84f, -6.99f);
        rightHead.cubicTo(6.13f, -6.99f, 6.13f, -6.99f, 6.31f, -7.18f);
        rightHead.cubicTo(5.52f, -10.29f, 6.28f, -7.68f, 5.55f, -10.18f);
        rightHead.cubicTo(5.49f, -10.35f, 5.49f, -10.35f, 5.49f, -10.42f);
        rightHead.cubicTo(5.9f, -11.0f, 5.49f, -10.77f, 5.67f, -11.0f);
        rightHead.lineTo(5.95f, -11.0f);
        rightHead.close();
        Paint rightHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightHeadPaint.setColor(color);
        canvas.drawPath(rightHead, rightHeadPaint);
        Path rightStem = new Path();
        rightStem.moveTo(0.0f, 12.0f);
        rightStem.lineTo(0.05f, -1.44f);
        rightStem.cubicTo(0.05f, -1.44f, 0.27f, -4.97f, 3.14f, -4.97f);
        rightStem.lineTo(8.8f, -4.97f);
        Paint rightStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightStemPaint.setColor(color);
        rightStemPaint.setStrokeWidth(4.0f);
        rightStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(rightStem, rightStemPaint);
        canvas.restore();

        // Opposite arrow, highlighted
        canvas.save();
        // Highlighted negative-x arrow, drawn last over the shared trunk.
        Path leftHead = PathScaleHelper.translateScale(canvas, group.left + 15.0f, group.top + 15.0f, flip, 1.0f);
        leftHead.moveTo(-5.95f, -11.0f);
        leftHead.cubicTo(-6.2f, -10.84f, -6.02f, -11.0f, -6.13f, -10.94f);
        leftHead.cubicTo(-11.85f, -4.98f, -6.33f, -10.71f, -11.85f, -4.98f);
        leftHead.cubicTo(-6.16f, 0.86f, -11.85f, -4.98f, -6.28f, 0.73f);
        leftHead.cubicTo(-5.85f, 1.02f, -6.08f, 0.96f, -5.97f, 1.02f);
        leftHead.cubicTo(-5.63f, 1.02f, -5.44f, 0.79f, -5.44f, 0.79f);
        leftHead.cubicTo(-5.47f, 0.31f, -5.51f, 0.2f, -6.23f, -2.3f);
        leftHead.cubicTo(-5.85f, -2.8f, -6.27f, -2.8f, -6.08f, -2.99f);
        leftHead.cubicTo(-5.79f, -2.99f, -5.79f, -2.99f, -5.74f, -2.99f);
        leftHead.cubicTo(-4.68f, -2.99f, -5.62f, -3.0f, -4.68f, -2.99f);
        leftHead.lineTo(-4.73f, -6.99f);
        leftHead.cubicTo(-5.74f, -6.98f, -4.73f, -6.99f, -5.67f, -6.98f);
        leftHead.cubicTo(-5.9f, -6.99f, -5.79f, -6.99f, -5.84f, -6.99f);
        leftHead.cubicTo(-6.13f, -6.99f, -6.13f, -6.99f, -6.31f, -7.18f);
        leftHead.cubicTo(-5.52f, -10.29f, -6.28f, -7.68f, -5.55f, -10.18f);
        leftHead.cubicTo(-5.49f, -10.35f, -5.49f, -10.35f, -5.49f, -10.42f);
        leftHead.cubicTo(-5.9f, -11.0f, -5.49f, -10.77f, -5.67f, -11.0f);
        leftHead.lineTo(-5.95f, -11.0f);
        leftHead.close();
        Paint leftHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only this arrow's head and stem take activeColor.
        leftHeadPaint.setColor(activeColor);
        canvas.drawPath(leftHead, leftHeadPaint);
        Path leftStem = new Path();
        leftStem.moveTo(-0.0f, 12.0f);
        leftStem.lineTo(-0.05f, -1.44f);
        leftStem.cubicTo(-0.05f, -1.44f, -0.27f, -4.97f, -3.14f, -4.97f);
        leftStem.lineTo(-8.8f, -4.97f);
        Paint leftStemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftStemPaint.setColor(activeColor);
        leftStemPaint.setStrokeWidth(4.0f);
        leftStemPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(leftStem, leftStemPaint);
        canvas.restore();
        // Closes the outer save after both arrows.
        canvas.restore();
        break;
      }
      // Any method not listed, including a value added to LaneDrawingMethod without a case here,
      // draws nothing and leaves the view blank.
      default:
        break;
    }
  }

  public final void updateLaneView(@NonNull IntersectionLanes lane, @NonNull String maneuverType,
                             @NonNull String maneuverModifier) {
    this.laneState = new LaneDrawingInfo(lane.indications(), maneuverType, maneuverModifier);
    // Boolean.TRUE.equals yields false for both FALSE and null, so a lane without a validity value
    // counts as invalid and no unboxing is involved.
    this.valid = Boolean.TRUE.equals(lane.valid());
    // Like updateMethodWithFlip, this only schedules a redraw for a later frame.
    invalidate();
  }
}
