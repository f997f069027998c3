/*
 * Sets up an OpenTelemetry SDK that exports spans over OTLP/HTTP and records one-off named events
 * as short spans. Either init call builds the exporter, a resource describing the app, device and
 * SDK, and a batching tracer provider. It then stores the SDK in a static field shared by all
 * callers. trackEvent reads that field and does nothing until an init call has run. Calling init
 * again replaces the SDK and shuts down the earlier tracer provider.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.event.EventUtils;
import ai.garvevel.navigation.core.BuildConfig;
import ai.garvevel.navigation.core.utils.MessageDigestUtil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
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
    private List<Span> spanList;

    public NBTelemetryManager(){
        super();
        spanList = new ArrayList<>();
    }


    /**
     * Package name and version stay empty strings if the package lookup fails, so the resource is
     * still built. The exporter gives each HTTP export up to 30 seconds.
     */
    private static void initTelemetrySDKFromConfig(NBTelemetryConfiguration configuration) {

        Context context = Garvevel.getApplicationContext();

        String namespace = "";
        String version = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           namespace = packageInfo.packageName;
           version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        OtlpHttpSpanExporter otlpHttpSpanExporter = OtlpHttpSpanExporter
                .builder()
                // OTLP HTTP ingestion endpoint
                .setEndpoint(configuration.getConfigurationServerEndpoint())
                .setTimeout(30, TimeUnit.SECONDS)
                .build();


        // 1. 创建资源
        Resource resource = Resource.create(Attributes.builder()
                .put(ResourceAttributes.SERVICE_NAME, configuration.getServiceName())
                .put("device.id", EventUtils.getUserId())
                .put("device.model.identifier", Build.MODEL)
                .put("hotSDKVersion", BuildConfig.NBMAP_NAVIGATION_VERSION_NAME)
                .put("service.namespace", namespace)
                .put("service.version", version)
                .put("userAgentBase", BuildConfig.NB_NAV_IDENTIFIER)
                .put("userIdentifier", MessageDigestUtil.StringToMD5(Garvevel.getAccessKey()))
                .build()
        );



        // 4. 设置跟踪提供者资源
        SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(BatchSpanProcessor.builder(otlpHttpSpanExporter).build())
                .setResource(resource)
                .build();


        // 5. 创建 OpenTelemetry 实例
        OpenTelemetrySdk previousSdk = telemetrySdk;
        // The new SDK is stored before the old provider is shut down. Later trackEvent calls
        // therefore use the new one, while shutdown flushes spans still batched in the old one.
        telemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(tracerProvider)
                .build();
        if (previousSdk != null) {
            previousSdk.getSdkTracerProvider().shutdown();
        }

    }


    /**
     * Initialisation of the Telemetry SDK
     *
     * @param endpoint Telemetry Server Endpoint
     * @param service  Service Name
     */
    public static void init(String endpoint, String service) {
        // A custom configuration needs both arguments to be non-null. If either is null, both are
        // ignored and the no-argument configuration is used.
        NBTelemetryConfiguration configuration;
        if (endpoint != null && service != null) {
            configuration = new NBTelemetryConfiguration(endpoint, service);
        } else {
            configuration = new NBTelemetryConfiguration();
        }
        initTelemetrySDKFromConfig(configuration);
    }

    /**
     * Initialisation of the Telemetry SDK
     * 
     */
    public static void init() {

        NBTelemetryConfiguration configuration = new NBTelemetryConfiguration();

        initTelemetrySDKFromConfig(configuration);
    }




    /**
     * Each call creates a tracer named after the event and the SDK version, then starts a span of
     * the same name and adds one event. It copies each attribute as its String.valueOf text, so a
     * null value becomes "null". The span is ended at once and the batch processor exports it
     * later. The attributes map must not be null.
     */
    public static void trackEvent(String name, HashMap<String,Object> attributes){


        if (telemetrySdk == null){
            return;
        }

        Tracer tracer = telemetrySdk.getTracer(name,BuildConfig.NBMAP_NAVIGATION_VERSION_NAME);
        Span span = tracer.spanBuilder(name)
                .startSpan();
        span.addEvent(name);


        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            span.setAttribute(entry.getKey(),String.valueOf(entry.getValue()));
        }

        span.end();

    }






}
