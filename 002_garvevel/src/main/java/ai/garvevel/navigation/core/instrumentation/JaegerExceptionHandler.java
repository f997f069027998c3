/*
 * Reports an uncaught exception as one OpenTelemetry span. The tracer and the span are both named
 * after the crash-log event type, and the tracer carries the navigation version. The span records
 * the exception and ends at once.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.navigation.core.BuildConfig;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.sdk.OpenTelemetrySdk;

public class JaegerExceptionHandler implements CompositeExceptionHandler.CrashListener{
    OpenTelemetrySdk mTelemetrySdk;
    String msSessionId;

    public JaegerExceptionHandler(String sessionId, OpenTelemetrySdk telemetrySdk){
        msSessionId = sessionId;
        mTelemetrySdk = telemetrySdk;
    }

    @Override
    public void onUncaughtException(Thread thread, Throwable exception) {
        SpanBuilder spanBuilder = mTelemetrySdk.getTracer(NBEventType.EventTypeCrashLogs.name(), BuildConfig.NBMAP_NAVIGATION_VERSION_NAME).spanBuilder(NBEventType.EventTypeCrashLogs.name());
        Span s = spanBuilder.startSpan();
        s.recordException(exception);
        s.end();
        // Closing the SDK after the span ends shuts down its export pipeline, so the SDK cannot
        // record later spans.
        mTelemetrySdk.close();
    }
}
