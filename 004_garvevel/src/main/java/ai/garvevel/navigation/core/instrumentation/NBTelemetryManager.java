/*
 * Builds one process-wide OpenTelemetry SDK that exports spans over OTLP/HTTP to the endpoint from
 * NBTelemetryConfiguration. Every span it exports carries a resource that describes the service,
 * app package, device and access key. One of the init methods must run before trackEvent; until
 * then telemetrySdk is null and trackEvent does nothing. Calling init again builds a fresh SDK,
 * publishes it, and then shuts down the previous tracer provider.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.navigation.core.utils.MessageDigestUtil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NBTelemetryManager {
    private static OpenTelemetrySdk telemetrySdk;
    private List<Span> spanList = new ArrayList<>();

    public static OpenTelemetrySdk getTelemetrySdk() {
        return telemetrySdk;
    }

    /**
     * If the package lookup fails, the error is printed and packageName and versionName stay empty
     * strings, which are still sent as service.namespace and service.version.
     */
    private static void initTelemetrySDKFromConfig(NBTelemetryConfiguration telemetryConfiguration) {
        Context context = Garvevel.getApplicationContext();
        String packageName ="";
        String versionName ="";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The endpoint string is read once here, so the access key it embeds is fixed for this
        // SDK; a key set later only reaches the exporter after another init.
        OtlpHttpSpanExporter otlpHttpSpanExporter =
                OtlpHttpSpanExporter.builder().setEndpoint(telemetryConfiguration.getConfigurationServerEndpoint())
                        .setTimeout(30, TimeUnit.SECONDS).build();
        AttributesBuilder customBuilder = Attributes.builder();
        customBuilder
                .put(ResourceAttributes.SERVICE_NAME, telemetryConfiguration.getServiceName())
                .put("device.id", EventUtils.getUserId())
                .put("device.model.identifier", Build.MODEL)
                .put("hotSDKVersion", "1.3.9")
                .put("service.namespace", packageName)
                .put("service.version",versionName)
                .put("userAgentBase", "nb-navigation-android")
                .put("userIdentifier", MessageDigestUtil.StringToMD5(Garvevel.getAccessKey()));

        Resource customResource = Resource.create(customBuilder.build());

        // BatchSpanProcessor queues ended spans and exports them in batches on its own thread, so
        // trackEvent never waits on the network.
        SdkTracerProvider sdkTracerProvider =
                SdkTracerProvider.builder()
                        .addSpanProcessor(BatchSpanProcessor.builder(otlpHttpSpanExporter).build())
                        .setResource(customResource)
                        .build();

        // The new SDK is published before the old provider is shut down, so a concurrent
        // trackEvent sees one SDK or the other, and shutting down the old one flushes its queued
        // spans.
        OpenTelemetrySdk previousSdk = telemetrySdk;
        telemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProvider)
                .build();
        if (previousSdk != null) {
            previousSdk.getSdkTracerProvider().shutdown();
        }
    }

    /**
     * The override is used only when both arguments are non-null; init("collector", null) ignores
     * "collector" and uses the default host with service name "Navigation".
     */
    public static void init(String host, String serviceName) {
        NBTelemetryConfiguration telemetryConfiguration;
        if (host != null && serviceName != null) {
            telemetryConfiguration = new NBTelemetryConfiguration(host, serviceName);
        } else {
            telemetryConfiguration = new NBTelemetryConfiguration();
        }
        initTelemetrySDKFromConfig(telemetryConfiguration);
    }

    public static void init() {
        NBTelemetryConfiguration telemetryConfiguration = new NBTelemetryConfiguration();
        initTelemetrySDKFromConfig(telemetryConfiguration);
    }


    /**
     * Each call makes a span that starts and ends at once, so its content is the event and
     * attributes rather than its duration. objectHashMap is iterated whenever the SDK is set, so
     * it must then be non-null; every value is turned into a string, and a null value becomes
     * "null".
     */
    public static void trackEvent(String eventName, HashMap<String, Object> objectHashMap) {
        if (telemetrySdk != null) {
            io.opentelemetry.api.trace.Tracer tracer = telemetrySdk
                    .getTracer(eventName, "1.3.9");
            Span span = tracer.spanBuilder(eventName).startSpan();
            span.addEvent(eventName);
            for (Map.Entry<String, Object> entry : objectHashMap.entrySet()) {
                span.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
            }
            span.end();
        }
    }
}
