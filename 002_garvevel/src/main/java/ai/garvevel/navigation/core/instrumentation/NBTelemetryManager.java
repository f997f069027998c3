/*
 * Sets up OpenTelemetry tracing that batches spans and posts them over OTLP HTTP to a collector
 * URL, with a policy gate in front of the exporter. It also installs a process-wide uncaught
 * exception handler that combines the previous default handler with a crash reporter. The
 * constructor runs tracing setup first so the crash reporter receives the resulting sdk, which is
 * null if setup failed. trackEvent turns each event into one short span, and shutdown restores the
 * handler and stops the SDK.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.navigation.internal.core.CrashLogReporter;
import ai.garvevel.navigation.internal.core.GatedSpanExporter;
import ai.garvevel.navigation.internal.core.Md5Hasher;
import ai.garvevel.navigation.internal.core.TelemetryPolicy;
import ai.garvevel.navigation.internal.core.TracingEndpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NBTelemetryManager {
    public volatile OpenTelemetrySdk sdk;
    public volatile Context context;
    public CompositeExceptionHandler exceptionHandler;
    /**
     * Set once the original handler has been put back, so a second restore does nothing.
     */
    public boolean handlerRestored;

    public NBTelemetryManager() {
        this(null, null, null, null);
    }

    public NBTelemetryManager(SharedPreferences sharedPreferences) {
        this(null, null, null, sharedPreferences);
    }

    /**
     * Each of the three stages has its own try, so a failure in tracing or in building the handler
     * still lets the later stages run; only RuntimeException is caught.
     */
    public NBTelemetryManager(String endpoint, String mapId, CompositeExceptionHandler prevExceptionHandler, SharedPreferences sharedPreferences) {
        try {
            initTracing(endpoint, mapId);
        } catch (RuntimeException e) {
            sdk = null;
        }

        try {
            if (prevExceptionHandler != null) {
                exceptionHandler = prevExceptionHandler;
            } else {
                if (sharedPreferences == null) {
                    Context appContext = Garvevel.getApplicationContext();
                    if (appContext != null) {
                        sharedPreferences = appContext.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
                    }
                }
                if (sharedPreferences != null) {
                    sharedPreferences.getString("ROUTE_SESSION_ID", "");
                }
                // The current default handler is captured here, before it is replaced further
                // down, so the composite can keep it as the handler to restore later.
                exceptionHandler = new CompositeExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(),
                        new CrashLogReporter(sdk));
            }
        } catch (RuntimeException ignore) {
            // installing the crash handler is optional
        }

        try {
            if (exceptionHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            }
        } catch (RuntimeException e) {
            // continue without the crash handler
        }
    }

    public final void trackEvent(String eventId, HashMap<String, Object> extra) {
        // Reads the volatile fields once, so a concurrent shutdown cannot null them between the
        // check and their use.
        OpenTelemetrySdk sdk = this.sdk;
        Context context = this.context;
        if (sdk == null || !TelemetryPolicy.canTrackEvent(context)) {
            return;
        }
        try {
            Span span = null;
            try {
                // Each event becomes its own span, named after the event and holding one event of
                // the same name, from a tracer that is also named after the event.
                span = sdk.getTracer(eventId, "3.0.0-alpha.23")
                        .spanBuilder(eventId)
                        .startSpan();
                span.addEvent(eventId);
                if (extra != null) {
                    for (Map.Entry<String, Object> entry : extra.entrySet()) {
                        // Every value is stringified, so {"distance": 12.5} becomes the attribute
                        // distance="12.5" and a null value becomes the text "null".
                        span.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            } catch (RuntimeException e) {
                // tracking failures are ignored
            } finally {
                // Ending the span in finally hands it to the batch processor even when adding
                // attributes failed partway.
                if (span != null) {
                    span.end();
                }
            }
        } catch (RuntimeException ignore) {
            // tracking failures are ignored
        }
    }

    public final synchronized void backToOriginalExceptionHandler() {
        try {
            // Synchronized with shutdown and guarded by handlerRestored, so the original handler
            // is put back at most once per instance.
            if (exceptionHandler != null && !handlerRestored) {
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.originalHandler);
                handlerRestored = true;
            }
        } catch (RuntimeException ignore) {
            // something wrong with setting back the original exceptionHandler
        }
    }

    public final synchronized void shutdown() {
        // The handler is restored before the fields are cleared because restoring needs
        // exceptionHandler; the SDK is then shut down through the local copy.
        backToOriginalExceptionHandler();
        OpenTelemetrySdk sdk = this.sdk;
        this.sdk = null;
        this.context = null;
        this.exceptionHandler = null;
        if (sdk != null) {
            try {
                sdk.shutdown();
            } catch (RuntimeException ignore) {
                // error in shutting down tracing
            }
        }
    }

    public final void initTracing(String endpoint, String mapId) {
        TracingEndpoint tracingEndpoint;
        // A custom endpoint is used only when both endpoint and mapId are given; otherwise the
        // default TracingEndpoint supplies the host and service name.
        if (endpoint != null && mapId != null) {
            tracingEndpoint = new TracingEndpoint(endpoint, mapId);
        } else {
            tracingEndpoint = new TracingEndpoint();
        }
        Context ctx = Garvevel.getApplicationContext();
        String packageName = "";
        String versionName = "";
        // Without an application context nothing is built and sdk keeps its earlier value, which
        // is null when called from the constructor.
        if (ctx != null) {
            this.context = ctx.getApplicationContext() == null ? ctx
                    : ctx.getApplicationContext();
            // A missing package leaves the package name and version as empty strings in the
            // resource.
            try {
                PackageInfo info = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0);
                packageName = info.packageName;
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException ignore) {
                // could not read info from manifest
            }
            String url = getCollectorEndpoint(tracingEndpoint.host, Garvevel.getAccessKey());
            OtlpHttpSpanExporter httpExporter = OtlpHttpSpanExporter.builder()
                    .setEndpoint(url)
                    .setTimeout(20, TimeUnit.SECONDS)
                    .setCompression("gzip")
                    .build();
            // Spans pass through TelemetryPolicy before reaching the HTTP exporter; trackEvent
            // checks the same policy type before it creates spans.
            GatedSpanExporter exporter = new GatedSpanExporter(httpExporter, new TelemetryPolicy(this.context, url));
            Resource resource = Resource.create(Attributes.builder()
                    .put(ResourceAttributes.SERVICE_NAME, tracingEndpoint.serviceName)
                    .put("device.id", EventUtils.getNbMapId())
                    .put("device.model.identifier", Build.CPU_ABI + "|" + Build.MODEL + "|" + Build.MANUFACTURER)
                    .put("hotSDKVersion", "3.0.0-alpha.23")
                    .put("service.namespace", packageName)
                    .put("service.version", versionName)
                    .put("userAgentBase", "nb-navigation-android")
                    .put("userIdentifier", Md5Hasher.md5(nullIsEmpty(Garvevel.getAccessKey())))
                    .build());
            // using span batching processor
            BatchSpanProcessor spanBatchProcessor = BatchSpanProcessor.builder(exporter)
                    .setMaxExportBatchSize(128)
                    .setMaxQueueSize(2048)
                    .setScheduleDelay(2000, TimeUnit.MILLISECONDS)
                    .setExporterTimeout(20, TimeUnit.SECONDS)
                    .build();
            // The provider uses the batch processor built above: spans are exported in groups of
            // up to 128 every 2000 ms, up to 2048 wait in the queue, and each export may take 20
            // seconds.
            SdkTracerProvider provider = SdkTracerProvider.builder()
                    .addSpanProcessor(spanBatchProcessor)
                    .setResource(resource)
                    .build();
            // sdk is assigned last, so a failure anywhere above leaves the field unchanged.
            sdk = OpenTelemetrySdk.builder().setTracerProvider(provider).build();
        }
    }

    private String nullIsEmpty(String s) {
        return (s == null) ? "" : s;
    }

    private String getCollectorEndpoint(String hostname, String accessToken) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(hostname).append("/v1/traces").append("?key=").append(accessToken);
        return sb.toString();
    }
}
