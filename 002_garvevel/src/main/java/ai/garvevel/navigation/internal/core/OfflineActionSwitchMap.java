/*
 * Builds five int tables once, at class initialisation, that map an enum constant's ordinal to a
 * small case number for the offline download enums. Each table is indexed by ordinal() and sized
 * to values().length, so every constant has a slot. Listed constants get 1, 2, 3 and so on in the
 * order written here, and any unlisted constant keeps 0. Each assignment sits in its own try: if a
 * listed constant is absent from the enum loaded at run time, the NoSuchFieldError leaves only
 * that slot at 0 and the rest of the table is still filled.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.maps.regionaloffline.release.client.OfflineDownloadState;
import ai.garvevel.navigation.core.offline.MapTileDownloadEnqueueAction;
import ai.garvevel.navigation.core.offline.MapTileRegionControlAction;
import ai.garvevel.navigation.core.offline.OfflineTaskState;
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus;

/** Ordinal lookup tables used by switches over the offline enums. */
public abstract class OfflineActionSwitchMap {
    /**
     * Case numbers 1 to 4 for MapTileDownloadEnqueueAction, read as table[action.ordinal()].
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$MapTileDownloadEnqueueAction;
    /**
     * Case numbers 1 to 9 for MapTileRegionControlAction.
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$MapTileRegionControlAction;
    /**
     * Case numbers 1 to 10 for OfflineDownloadState.
     */
    public static final int[] $SwitchMap$ai$garvevel$maps$regionaloffline$release$client$OfflineDownloadState;
    /**
     * Case numbers 1 and 2 for OfflineTaskState; any constant other than COMPLETED and NOT_STARTED
     * maps to 0.
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$OfflineTaskState;
    /**
     * Case numbers 1 to 7 for RegionDownloadStatus.
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$region$RegionDownloadStatus;

    static {
        // Numbering follows this listing, not the enum's declaration order: whichever ordinal
        // ENQUEUED has, that slot receives 1.
        int[] enqueueActions = new int[MapTileDownloadEnqueueAction.values().length];
        try {
            enqueueActions[MapTileDownloadEnqueueAction.ENQUEUED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            enqueueActions[MapTileDownloadEnqueueAction.RESUMED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            enqueueActions[MapTileDownloadEnqueueAction.ALREADY_IN_PROGRESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            enqueueActions[MapTileDownloadEnqueueAction.ALREADY_COMPLETED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // The field is assigned only after every entry has been attempted.
        $SwitchMap$ai$garvevel$navigation$core$offline$MapTileDownloadEnqueueAction = enqueueActions;

        // RESUMED and ENQUEUED here are constants of MapTileRegionControlAction and get 3 and 4.
        // This is independent of the same names in the enqueue table, where they get 2 and 1.
        int[] controlActions = new int[MapTileRegionControlAction.values().length];
        try {
            controlActions[MapTileRegionControlAction.PAUSED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.ALREADY_PAUSED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.RESUMED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.ENQUEUED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.ALREADY_IN_PROGRESS.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.ALREADY_COMPLETED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.CANCELLED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.DELETED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            controlActions[MapTileRegionControlAction.NOT_FOUND.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$ai$garvevel$navigation$core$offline$MapTileRegionControlAction = controlActions;

        // Ten download states, from QUEUED = 1 through CANCELLED = 10; a slot left at 0 matches
        // none of these cases.
        int[] downloadStates = new int[OfflineDownloadState.values().length];
        try {
            downloadStates[OfflineDownloadState.QUEUED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.PREPARING_GLYPHS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.PREPARING_OFFLINE_DISPLAY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.DOWNLOADING_PACKAGE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.PAUSED_USER.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.PAUSED_NETWORK.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.FAILED_STORAGE.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.COMPLETED.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            downloadStates[OfflineDownloadState.CANCELLED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$ai$garvevel$maps$regionaloffline$release$client$OfflineDownloadState = downloadStates;

        // COMPLETED is numbered before NOT_STARTED because the numbering comes from this listing
        // alone.
        int[] taskStates = new int[OfflineTaskState.values().length];
        try {
            taskStates[OfflineTaskState.COMPLETED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            taskStates[OfflineTaskState.NOT_STARTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$ai$garvevel$navigation$core$offline$OfflineTaskState = taskStates;

        // IDLE = 1 through UNKNOWN = 7; UNKNOWN is an ordinary listed constant here, so it gets
        // its own case number rather than 0.
        int[] regionStatuses = new int[RegionDownloadStatus.values().length];
        try {
            regionStatuses[RegionDownloadStatus.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.DOWNLOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.COMPLETE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.PARTIAL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.PAUSED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            regionStatuses[RegionDownloadStatus.UNKNOWN.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$ai$garvevel$navigation$core$offline$region$RegionDownloadStatus = regionStatuses;
    }
}
