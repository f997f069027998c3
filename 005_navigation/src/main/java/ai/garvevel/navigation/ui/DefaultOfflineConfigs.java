package ai.garvevel.navigation.ui;

import ai.garvevel.maps.regionaloffline.release.client.OfflineDataSource;
import ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig;
import ai.garvevel.navigation.core.offline.OfflineInitializeConfig;

final class DefaultOfflineConfigs {
    /**
     * Every endpoint is derived from this base, so changing it moves the basic, tile and maps URLs
     * together.
     */
    private static final String baseUrl = "https://offline-cdn.example/navigation/default";
    private static final String basicUrl = baseUrl + "/nav/main/basic";
    private static final String tileUrl = baseUrl + "/nav/main/tile";
    private static final String mapsUrl = baseUrl + "/maps";

    private DefaultOfflineConfigs() {
    }

    public static OfflineInitializeConfig createOfflineInitializeConfig() {
        // Only the basic and tile URLs are set; the nulls and default-constructed sections leave
        // everything else to those classes' defaults.
        return new OfflineInitializeConfig(
                new OfflineInitializeConfig.Offline(
                        null,
                        basicUrl,
                        tileUrl,
                        null,
                        new OfflineInitializeConfig.Offline.Regions()),
                new OfflineInitializeConfig.Mjolnir(),
                new OfflineInitializeConfig.Loki(),
                new OfflineInitializeConfig.ServiceLimits());
    }

    public static RegionalOfflineConfig createRegionalOfflineConfig() {
        return new RegionalOfflineConfig(mapsUrl, OfflineDataSource.TOMTOM);
    }

    public static String getMapsUrl() {
        return mapsUrl;
    }

}
