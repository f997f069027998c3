/*
 * Sets up an OpenTelemetry tracer that batches spans and exports them over HTTP, turns named
 * events into single spans, and installs a process-wide uncaught exception handler. The
 * constructor first builds the SDK, then creates a composite crash handler that receives that SDK,
 * and finally registers it as the default handler. backToOriginalExceptionHandler undoes that
 * registration. Every failure along the way is logged and swallowed, which leaves telemetrySdk
 * null so that trackEvent quietly does nothing.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.core.utils.MessageDigestUtil;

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

    private static final String TAG = "NBTelemetry";
    /**
     * Null when the application context was unavailable or SDK setup threw; trackEvent checks this
     * before every use.
     */
    private OpenTelemetrySdk telemetrySdk;
    private Context applicationContext;
    CompositeExceptionHandler mCompositeExceptionHandler;

    public NBTelemetryManager() {
        this(null, null, null, null);
    }

    public NBTelemetryManager(android.content.SharedPreferences preferences) {
        this(null, null, null, preferences);
    }

    /**
     * A non-null compositeExceptionHandler skips building one from preferences. Otherwise the
     * sessionId comes from the given preferences, else from the app's navigation_view_prefs, else
     * it is empty.
     */
    public NBTelemetryManager(String host, String serviceName, CompositeExceptionHandler compositeExceptionHandler, android.content.SharedPreferences preferences) {
        try {
            // Must run before the crash handler is built, because JaegerExceptionHandler is handed
            // the telemetrySdk this call sets, which may still be null.
            init(host, serviceName);
        } catch (RuntimeException e) {
            logTelemetryFailure("initialization", e);
            telemetrySdk = null;
        }
        if (null != compositeExceptionHandler) {
            mCompositeExceptionHandler = compositeExceptionHandler;
        } else {
            try {
                if (preferences == null) {
                    Context context = Garvevel.getApplicationContext();
                    if (null != context) {
                        preferences = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
                    }
                }
                String sessionId = preferences == null ? "" : preferences.getString("ROUTE_SESSION_ID", "");
                // The current default handler is captured so the composite can chain to it and
                // later restore it.
                Thread.UncaughtExceptionHandler originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                final JaegerExceptionHandler jaegerExceptionHandler = new JaegerExceptionHandler(sessionId, telemetrySdk);
                mCompositeExceptionHandler = new CompositeExceptionHandler(originalExceptionHandler, jaegerExceptionHandler);
            } catch (RuntimeException e) {
                logTelemetryFailure("crash handler initialization", e);
            }
        }
        setupExceptionHandler();
    }

    /**
     * Init telemetry SDK.
     */
    private void init(String host, String serviceName) {
        NBTelemetryConfiguration configuration;
        // Both values must be non-null to be used; if only one is given, the default configuration
        // replaces both.
        if (host != null && serviceName != null) {
            configuration = new NBTelemetryConfiguration(host, serviceName);
        } else {
            configuration = new NBTelemetryConfiguration();
        }
        initTelemetrySDKFromConfig(configuration);
    }

    private void initTelemetrySDKFromConfig(NBTelemetryConfiguration configuration) {
        Context context = Garvevel.getApplicationContext();
        if (null == context) {
            // Returning here leaves both telemetrySdk and applicationContext null.
            return;
        } else {
            applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }

        PackageManager packageManager = context.getPackageManager();
        String packageName = "";
        String packageVersionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            packageVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info only leaves namespace and version as empty strings; setup
            // continues.
            logTelemetryFailure("package metadata", e);
        }

        String endpoint = configuration.getConfigurationServerEndpoint();

        // Each export request waits at most 20 seconds and sends a gzip-compressed body.
        OtlpHttpSpanExporter otlpHttpSpanExporter = OtlpHttpSpanExporter.builder().setEndpoint(endpoint).setTimeout(20L, TimeUnit.SECONDS).setCompression("gzip").build();
        // Exports go through an adapter paired with a network gate built for the same context and
        // endpoint.
        NetworkAwareSpanExporter otlpHttpSpanExporterAdapter = new NetworkAwareSpanExporter(otlpHttpSpanExporter, new TelemetryNetworkGate(applicationContext, endpoint));

        String key = Garvevel.getAccessKey();
        if (key == null) {
            // A null access key becomes an empty string, so the digest call below always gets a
            // non-null input.
            key = "";
        }
        Resource serviceNameResource = Resource.create(
                Attributes.builder().put(ResourceAttributes.SERVICE_NAME, configuration.getServiceName())
                        .put("device.id", EventUtils.getNbMapId())
                        .put("device.model.identifier", Build.CPU_ABI + "|" + Build.MODEL + "|" + Build.MANUFACTURER)
                        .put("hotSDKVersion", "3.0.0-alpha.22")
                        .put("service.namespace", packageName)
                        .put("service.version", packageVersionName)
                        .put("userAgentBase", "nb-navigation-android")
                        .put("userIdentifier", MessageDigestUtil.StringToMD5(key))
                        .build());

        // Queues up to 2048 spans and exports them in batches of at most 128 every 2 seconds,
        // giving each export 20 seconds.
        BatchSpanProcessor batchSpanProcessor = BatchSpanProcessor.builder(otlpHttpSpanExporterAdapter)
                .setMaxExportBatchSize(128)
                .setMaxQueueSize(2048)
                .setScheduleDelay(2000L, TimeUnit.MILLISECONDS)
                .setExporterTimeout(20L, TimeUnit.SECONDS)
                .build();

        SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(batchSpanProcessor)
                .setResource(serviceNameResource)
                .build();

        telemetrySdk = OpenTelemetrySdk.builder().setTracerProvider(tracerProvider).build();
    }

    private void setupExceptionHandler() {
        if (mCompositeExceptionHandler == null) {
            return;
        }
        try {
            Thread.setDefaultUncaughtExceptionHandler(mCompositeExceptionHandler);
        } catch (RuntimeException e) {
            logTelemetryFailure("crash handler registration", e);
        }
    }

    private static void logTelemetryFailure(String operation, Exception exception) {
        LogUtil.d(TAG, operation + " failed; telemetry ignored: " + exception.getClass().getSimpleName());
    }

    private static void endSpanSafely(Span span) {
        if (span == null) {
            return;
        }
        try {
            span.end();
        } catch (RuntimeException e) {
            logTelemetryFailure("span completion", e);
        }
    }

    OpenTelemetrySdk getTelemetrySdk() {
        return telemetrySdk;
    }

    public void trackEvent(String eventName, HashMap<String, Object> parameters) {
        // Events are dropped, not queued, while the SDK is missing or TelemetryNetworkGate reports
        // no validated internet.
        if (telemetrySdk == null || !TelemetryNetworkGate.hasValidatedInternet(applicationContext)) {
            return;
        }
        Span span = null;
        try {
            // Uses the event name as both the instrumentation scope and the span name, so every
            // call creates and ends one short span carrying one event.
            io.opentelemetry.api.trace.Tracer tracer = telemetrySdk.getTracer(eventName, "3.0.0-alpha.22");
            span = tracer.spanBuilder(eventName).startSpan();
            span.addEvent(eventName);
            if (null != parameters) {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    // Attribute values are always stored as strings; a null value becomes the text
                    // "null".
                    span.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        } catch (RuntimeException e) {
            logTelemetryFailure("event dropped", e);
        } finally {
            // Runs in finally, so a span started before a failure is still ended and handed to the
            // batch processor.
            endSpanSafely(span);
        }
    }

    /**
     * Does nothing when no composite handler exists; otherwise it installs whatever handler
     * restoreOriginalHandler returns as the default.
     */
    public void backToOriginalExceptionHandler() {
        if (mCompositeExceptionHandler == null) {
            return;
        }
        try {
            Thread.setDefaultUncaughtExceptionHandler(mCompositeExceptionHandler.restoreOriginalHandler());
        } catch (RuntimeException e) {
            logTelemetryFailure("crash handler restore", e);
        }
    }

}
