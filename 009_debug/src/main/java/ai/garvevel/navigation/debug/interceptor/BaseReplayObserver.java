/*
 * Base for replay observers. It stamps each event with a per-observer sequence index, the
 * wall-clock time and the elapsed-realtime gap since the previous stamp. The counter and clock
 * start at construction and restart on resetData.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.model.BaseEvent;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

public abstract class BaseReplayObserver<T> implements Observer<T> {
    private long reportIndex = 0;
    private long currentTime = SystemClock.elapsedRealtime();

    public void insetBaseData(BaseEvent baseEvent) {
        // A null event is ignored and does not use up an index.
        if (baseEvent == null) {
            return;
        }
        baseEvent.setIndex(reportIndex);
        reportIndex ++;
        baseEvent.setTime(System.currentTimeMillis());
        baseEvent.setOffset(getTimeOffset());
    }

    public long getReportIndex() {
        return reportIndex;
    }

    public void resetData() {
        reportIndex = 0;
        currentTime = SystemClock.elapsedRealtime();
    }

    public long getTimeOffset() {
        long nowTime = SystemClock.elapsedRealtime();
        long offset = nowTime - currentTime;
        currentTime = nowTime;
        return offset;
    }
}
