/*
 * Hands queued points to a listener one at a time on a Handler, one point per frame interval.
 * addPoints starts the loop when the queue was empty. Each run delivers one point and schedules
 * the next. The loop stops on its own once a poll finds the queue empty.
 */
package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.geojson.Point;

import android.os.Handler;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class NavigationPathDispatcher {
    private Queue<Point> pointQueue;
    private Handler handler;
    private NavigationPathDispatcherListener listener;
    private long lastFrameTime;
    private final int frameInterval = 16;

    public NavigationPathDispatcher(NavigationPathDispatcherListener listener) {
        this.pointQueue = new ArrayDeque<>();
        // Handler() binds to the looper of the constructing thread, so points are delivered on
        // that thread, and the dispatcher must be built on a thread that has a looper.
        this.handler = new Handler();
        this.listener = listener;
    }

    /**
     * Queues the points; an idle dispatcher starts handing them out at once.
     */
    public void addPoints(List<Point> points) {
        // A non-empty queue means a run is already scheduled, so only an idle dispatcher posts a
        // new one.
        boolean idle = pointQueue.isEmpty();
        pointQueue.addAll(points);
        if (idle && !pointQueue.isEmpty()) {
            // Removing pending callbacks before posting keeps a single chain of runs, even when a
            // final run is still scheduled.
            handler.removeCallbacks(frameRunnable);
            handler.post(frameRunnable);
        }
    }

    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Null means the queue has drained; no further run is scheduled until addPoints posts
            // again.
            Point point = pointQueue.poll();
            if (point != null) {
                // 处理点
                listener.pathChange(point, null);

                // 计算接下来的延迟
                long elapsedTime = System.currentTimeMillis() - lastFrameTime;
                long delay = (lastFrameTime == 0) ? 0 : elapsedTime - (elapsedTime - frameInterval);
                lastFrameTime = System.currentTimeMillis();

                // 调度下一个帧的执行
                scheduleNextFrame(delay);
            }
        }
    };

    private void scheduleNextFrame(long delay) {
        // Posts the next run 16 ms later, so 10 queued points are spread over about 144 ms, with
        // the first delivered at once.
        handler.postDelayed(frameRunnable, frameInterval);
    }
}
