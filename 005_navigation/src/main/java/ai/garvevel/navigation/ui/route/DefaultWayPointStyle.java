/*
 * Draws 44-by-44-pixel circular waypoint markers that show the waypoint's number, with one look
 * for waypoints still ahead and another for waypoints already reached. Both overrides call one
 * drawing routine, and the reached flag changes only the colours.
 */
package ai.garvevel.navigation.ui.route;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class DefaultWayPointStyle extends WayPointStyle {

    @Override
    public final Bitmap createWayPointBitmap(int index) {
        return createBitmapIconWithIndex(index, false);
    }

    @Override
    public final Bitmap createReachedWayPointBitmap(int index) {
        return createBitmapIconWithIndex(index, true);
    }

    public final Bitmap createBitmapIconWithIndex(int wayPointIndex, boolean isReached) {
        int WAY_POINT_CIRCLE_SIZE = 44;
        int radius = 21;
        // The center is 22. The outline stroke is 2 wide and sits on radius 21, so it spans 20 to
        // 22 pixels from the center and ends exactly at the bitmap edge.
        int center = WAY_POINT_CIRCLE_SIZE / 2;
        Bitmap bitmap = Bitmap.createBitmap(WAY_POINT_CIRCLE_SIZE, WAY_POINT_CIRCLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // draw outline
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(isReached? Color.DKGRAY: Color.BLACK);
        paint.setStrokeWidth((float) 2);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius, paint);
        canvas.save();

        //draw circle
        radius = 20;
        // A fill of radius 20 reaches the inner edge of the stroke, so it fills the disc without
        // painting over the outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isReached? Color.DKGRAY: Color.WHITE);
        canvas.drawCircle(center, center, radius, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(isReached? Color.WHITE: Color.BLACK);
        textPaint.setTextSize(24);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int x = center;
        // This centers the text's top-to-bottom box on the circle's center. For example, with top
        // -22 and bottom 6, the baseline is 22 + (14 - 6) = 30.
        float baseline = center +  ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
        canvas.drawText(String.valueOf(wayPointIndex), x, baseline, textPaint);

        return bitmap;
    }
}
