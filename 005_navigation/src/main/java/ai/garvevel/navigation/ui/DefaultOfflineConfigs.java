package ai.garvevel.navigation.ui;

import ai.garvevel.maps.regionaloffline.release.client.OfflineDataSource;
import ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig;
import ai.garvevel.navigation.core.offline.OfflineInitializeConfig;

public final class DefaultOfflineConfigs {
    /**
     * Every endpoint is derived from this base, so changing it moves the basic, tile and maps URLs
     * together. The URLs are derived when a config is created, so set it before that.
     */
    private static volatile String baseUrl = "https://offline-cdn.example/navigation/default";

    private DefaultOfflineConfigs() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static OfflineInitializeConfig createOfflineInitializeConfig() {
        // Only the basic and tile URLs are set; the nulls and default-constructed sections leave
        // everything else to those classes' defaults.
        return new OfflineInitializeConfig(
                new OfflineInitializeConfig.Offline(
                        null,
                        baseUrl + "/nav/main/basic",
                        baseUrl + "/nav/main/tile",
                        null,
                        new OfflineInitializeConfig.Offline.Regions()),
                new OfflineInitializeConfig.Mjolnir(),
                new OfflineInitializeConfig.Loki(),
                new OfflineInitializeConfig.ServiceLimits());
    }

    public static RegionalOfflineConfig createRegionalOfflineConfig() {
        return new RegionalOfflineConfig(getMapsUrl(), OfflineDataSource.TOMTOM);
    }

    public static String getMapsUrl() {
        return baseUrl + "/maps";
    }

}
