/*
 * Sends one crash report through OpenTelemetry and then shuts the SDK down; a null SDK makes
 * reporting a no-op.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.instrumentation.NBEventType;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.OpenTelemetrySdk;

/**
 * Owns one optional {@link OpenTelemetrySdk}. {@link #reportCrash(Throwable)}
 * starts a crash-log span, records the exception on it, and closes the SDK.
 */
public final class CrashLogReporter {
  public final OpenTelemetrySdk telemetry;

  public CrashLogReporter(OpenTelemetrySdk telemetry) {
    this.telemetry = telemetry;
  }

  public final void reportCrash(Throwable throwable) {
    OpenTelemetrySdk instance = telemetry;
    if (instance == null) {
      return;
    }

    // Span failures are swallowed in their own try so that the close below still runs.
    try {
      Tracer tracer = instance.getTracer(NBEventType.EventTypeCrashLogs.name(), "3.0.0-alpha.23");
      Span span = tracer.spanBuilder(NBEventType.EventTypeCrashLogs.name()).startSpan();
      span.recordException(throwable);
      span.end();
    } catch (RuntimeException ignored) {
    }

    // Runs on every call with a non-null SDK, so the SDK is closed after any report.
    try {
      instance.close();
    } catch (RuntimeException ignored) {
    }
  }
}
