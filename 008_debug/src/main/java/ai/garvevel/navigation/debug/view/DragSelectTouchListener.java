/*
 * The owner arms the listener with startDragSelection. While armed it intercepts down and move
 * events, so the gesture goes to onTouchEvent instead of scrolling the list. Each move stores the
 * finger, adjusts auto-scroll and maps the finger to an adapter position. Changes are reported as
 * the difference between the previously reported bounds and the new ones, so each item changes
 * state once per crossing. Up, cancel or a lifted pointer finishes the drag and clears all state.
 */
package ai.garvevel.navigation.debug.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag multi-selection for a RecyclerView. After startDragSelection(position) the listener follows
 * the finger: the range from the start item to the item under the finger is reported as selected,
 * items that leave the range as unselected. Near the top or bottom edge the list scrolls on its own.
 * Lifting the finger ends the drag.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    /** Told of the drag and of every change of the selected range. */
    public interface OnDragSelectListener {
        void onSelectionStarted(int start);

        void onSelectChange(int start, int end, boolean isSelected);

        void onSelectionFinished(int end);
    }

    /**
     * Height in dp of the edge band that triggers auto-scroll, converted with the list's density
     * on each move.
     */
    private static final int HOTSPOT_DP = 56;
    /**
     * Largest scroll per frame, reached with the finger at or beyond the list edge.
     */
    private static final int MAX_SCROLL_DP = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDragSelectListener selectListener;
    private RecyclerView recyclerView;
    private boolean isActive;
    /**
     * start is the anchor item and end the item under the finger; lastStart and lastEnd are the
     * sorted bounds last reported.
     */
    private int start = RecyclerView.NO_POSITION;
    private int end = RecyclerView.NO_POSITION;
    private int lastStart = RecyclerView.NO_POSITION;
    private int lastEnd = RecyclerView.NO_POSITION;
    /**
     * Reused by scrollRunnable, so items that scroll under a still finger join the range.
     */
    private float lastX;
    private float lastY;
    /**
     * Pixels per frame: negative scrolls up, zero means no auto-scroll.
     */
    private int scrollDistance;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (recyclerView == null || scrollDistance == 0) {
                return;
            }
            recyclerView.scrollBy(0, scrollDistance);
            updateSelectedRange(recyclerView, lastX, lastY);
            // Repeats about once a frame until scrollDistance drops to zero.
            handler.postDelayed(this, 16);
        }
    };

    public DragSelectTouchListener withSelectListener(OnDragSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
        // Turning off clears positions and stops auto-scroll, so the next drag starts clean.
        if (!isActive) {
            reset();
        }
    }

    /**
     * Starts a drag selection at the item at position.
     */
    public void startDragSelection(int position) {
        // setIsActive(true) does not reset, so the anchor set below survives.
        setIsActive(true);
        start = position;
        end = position;
        lastStart = position;
        lastEnd = position;
        if (selectListener != null) {
            selectListener.onSelectionStarted(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Kept so scrollRunnable can reach the list.
        recyclerView = rv;
        if (!isActive || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
            return false;
        }
        int action = e.getActionMasked();
        // Claiming down and move takes the whole gesture from the list and its items.
        return action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!isActive) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = e.getX();
                lastY = e.getY();
                updateAutoScroll(rv, lastY);
                updateSelectedRange(rv, lastX, lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger lifting also ends the drag.
            case MotionEvent.ACTION_POINTER_UP:
                if (selectListener != null) {
                    selectListener.onSelectionFinished(end);
                }
                setIsActive(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void updateAutoScroll(RecyclerView rv, float y) {
        float density = rv.getResources().getDisplayMetrics().density;
        float hotspot = HOTSPOT_DP * density;
        float maxScroll = MAX_SCROLL_DP * density;
        int distance = 0;
        if (y < hotspot) {
            // Density 2 gives a 112 px band and 32 px max: y = 56 scrolls -round(32 * 56 / 112) =
            // -16; y below 0 counts as 0, giving -32.
            distance = -Math.round(maxScroll * (hotspot - Math.max(y, 0)) / hotspot);
        } else if (y > rv.getHeight() - hotspot) {
            distance = Math.round(maxScroll * (Math.min(y, rv.getHeight()) - (rv.getHeight() - hotspot)) / hotspot);
        }
        boolean wasScrolling = scrollDistance != 0;
        scrollDistance = distance;
        // Posted only when scrolling starts; the running loop reads the updated scrollDistance
        // each frame, and a second post would double the speed.
        if (distance != 0 && !wasScrolling) {
            handler.post(scrollRunnable);
        } else if (distance == 0) {
            handler.removeCallbacks(scrollRunnable);
        }
    }

    private void updateSelectedRange(RecyclerView rv, float x, float y) {
        View child = rv.findChildViewUnder(x, y);
        if (child == null) {
            return;
        }
        int position = rv.getChildAdapterPosition(child);
        // Unchanged position or no anchor reports nothing; NO_POSITION also covers a child being
        // removed.
        if (position == RecyclerView.NO_POSITION || position == end || start == RecyclerView.NO_POSITION) {
            return;
        }
        end = position;
        notifySelectRangeChange();
    }

    /** Reports the items that joined or left the range since the last report. */
    private void notifySelectRangeChange() {
        if (selectListener == null) {
            return;
        }
        // Start 5 with last bounds 5..8 and the finger now on 3: bounds become 3..5, so 3..4 are
        // reported selected and 6..8 unselected.
        int newStart = Math.min(start, end);
        int newEnd = Math.max(start, end);
        if (newStart > lastStart) {
            selectListener.onSelectChange(lastStart, newStart - 1, false);
        } else if (newStart < lastStart) {
            selectListener.onSelectChange(newStart, lastStart - 1, true);
        }
        if (newEnd > lastEnd) {
            selectListener.onSelectChange(lastEnd + 1, newEnd, true);
        } else if (newEnd < lastEnd) {
            selectListener.onSelectChange(newEnd + 1, lastEnd, false);
        }
        lastStart = newStart;
        lastEnd = newEnd;
    }

    private void reset() {
        isActive = false;
        start = RecyclerView.NO_POSITION;
        end = RecyclerView.NO_POSITION;
        lastStart = RecyclerView.NO_POSITION;
        lastEnd = RecyclerView.NO_POSITION;
        scrollDistance = 0;
        handler.removeCallbacks(scrollRunnable);
    }
}
