/*
 * Span exporter that passes batches to the wrapped exporter only while the TelemetryNetworkGate is
 * open. A batch that arrives while it is closed is dropped and reported as a failed export, so the
 * batch processor does not hold on to it.
 */
package ai.garvevel.navigation.core.instrumentation;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;

public final class NetworkAwareSpanExporter implements SpanExporter {
    private final SpanExporter delegate;
    private final TelemetryNetworkGate gate;

    public NetworkAwareSpanExporter(SpanExporter delegate, TelemetryNetworkGate gate) {
        this.delegate = delegate;
        this.gate = gate;
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        if (!gate.isOpen()) {
            return CompletableResultCode.ofFailure();
        }
        return delegate.export(spans);
    }

    @Override
    public CompletableResultCode flush() {
        return delegate.flush();
    }

    @Override
    public CompletableResultCode shutdown() {
        return delegate.shutdown();
    }
}
