package ai.garvevel.navigation.core.offroute;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * NbLogger - GarveVel Navigation Logging System
 *
 * Structured logging for navigation debugging and analysis.
 *
 * Features:
 * - Console and CSV logging modes
 * - Session management with timestamped CSV files
 * - Multiple log categories: scenario, features, fsm, decision, dr, route.switch
 * - JSON serialization for structured data
 *
 * Logging Modes:
 * - Console: Logs to Android Logcat and keeps up to 20000 entries in memory
 * - CSV: Buffers rows (up to 10000 per buffer) and writes them to files
 *
 * CSV files of a session, stored in the base directory:
 * - Android_YYYY-MM-DD-HH-mm-ss_navigation_events.csv
 * - Android_YYYY-MM-DD-HH-mm-ss_location_updates.csv
 * - Android_YYYY-MM-DD-HH-mm-ss_route_data.csv
 * exportCSVSession() packs them into a ZIP file in the same directory.
 *
 * Usage:
 * <pre>
 * // Initialize in Application.onCreate()
 * NbLogger.initialize(this);
 *
 * // Enable logging
 * NbLogger.getInstance().enableLogging();
 * 
 * // Start CSV session logging
 * NbLogger.getInstance().startCSVSession();
 * 
 * // Log navigation data
 * NbLogger.getInstance().logNavigationEventToCSV(...);
 * NbLogger.getInstance().logRouteToCSV(...);
 * NbLogger.getInstance().logRawLocationToCSV(...);
 * NbLogger.getInstance().logLocationToCSV(...);
 * 
 * // Stop session
 * NbLogger.getInstance().stopCSVSession();
 *
 * // Access logs
 * List<String> logs = NbLogger.getInstance().getAllLogs();
 * String exported = NbLogger.getInstance().exportLogs();
 * </pre>
 */
public class NbLogger {
    
    private static final String TAG = "NbLogger";
    
    /**
     * The lint warning is suppressed because the static instance holds a Context, which is always
     * the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static NbLogger INSTANCE;
    
    private final SimpleDateFormat dateFormatter;
    private final List<String> logs;
    private final String sessionId;
    private final Gson gson;
    private Context context;
    
    private static final int MAX_LOG_ENTRIES = 20000;
    private boolean isLoggingEnabled = false;
    private String csvSessionID = "";
    private boolean isCSVLoggingEnabled = false;
    private File baseDirectory;
    
    private final List<String> navigationEventsBuffer;
    private final List<String> locationUpdatesBuffer;
    private final List<String> routeDataBuffer;
    
    private static final int MAX_BUFFER_SIZE = 10_000;
    
    
    /**
     * Private constructor for singleton pattern.
     */
    private NbLogger() {
        // The timezone is set to UTC so that the literal 'Z' suffix in the pattern is accurate for
        // every log entry.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // A CopyOnWriteArrayList lets getAllLogs, exportLogs and getMemoryUsage iterate while
        // write adds entries. The CSV buffers below are plain ArrayLists.
        logs = new CopyOnWriteArrayList<>();
        // This ID is fixed for the lifetime of the instance and is stamped into every JSON entry.
        // It is separate from the per-session csvSessionID.
        sessionId = UUID.randomUUID().toString();
        gson = new Gson();
        navigationEventsBuffer = new ArrayList<>();
        locationUpdatesBuffer = new ArrayList<>();
        routeDataBuffer = new ArrayList<>();
    }
    
    /**
     * Initialize the logger with application context.
     * This should be called in your Application.onCreate() method.
     * Creates the base directory for CSV logging.
     *
     * @param context Application context
     */
    public static synchronized void initialize(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NbLogger();
        }
        // Only the application context is kept, so no Activity is held by the static instance.
        // Calling initialize again replaces the context and recomputes the directory.
        INSTANCE.context = context.getApplicationContext();
        INSTANCE.setupBaseDirectory();
    }
    
    /**
     * Get the singleton instance.
     * If not initialized, creates an instance without context (no CSV logging).
     * For full functionality, call NbLogger.initialize(context) first.
     *
     * @return The singleton instance
     */
    public static synchronized NbLogger getInstance() {
        if (INSTANCE == null) {
            // An instance created here has no context, so isInitialized() stays false and CSV
            // sessions cannot start. In-memory and Logcat logging still work.
            Log.w(TAG, "⚠️ NbLogger not initialized. Creating no-op instance. Call NbLogger.initialize(context) for full functionality.");
            INSTANCE = new NbLogger();
        }
        return INSTANCE;
    }
    
    /**
     * Setup the base directory for CSV logging.
     * Uses app-specific external storage when available.
     */
    private void setupBaseDirectory() {
        if (context == null) {
            Log.e(TAG, "❌ NbLogger: Context is null, cannot setup base directory");
            return;
        }
        
        // App-specific directory on external storage: <external files dir>/NavigationLogs/
        File externalFilesDir = context.getExternalFilesDir(null);
        
        // getExternalFilesDir returns null when shared storage is unavailable. In that case
        // internal storage is used under the same subfolder name.
        if (externalFilesDir != null) {
            baseDirectory = new File(externalFilesDir, "NavigationLogs");
        } else {
            // Fallback to internal storage if external is unavailable
            baseDirectory = new File(context.getFilesDir(), "NavigationLogs");
        }
        
        // A mkdirs failure is only logged and baseDirectory stays set. isInitialized() then
        // returns true, and later file writes fail inside writeToFile, which logs the IOException.
        if (!baseDirectory.exists()) {
            if (!baseDirectory.mkdirs()) {
                Log.e(TAG, "❌ NbLogger: Failed to create base directory");
            }
        }
        
        Log.i(TAG, "✅ NbLogger: Base directory: " + baseDirectory.getAbsolutePath());
    }
    
    /**
     * Generate CSV session ID with format: yyyy-MM-dd-HH-mm-ss (19 characters),
     * in the device's default timezone.
     */
    private String generateCSVSessionID() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        // Session IDs use the device's local time, unlike the UTC timestamps inside log entries.
        formatter.setTimeZone(java.util.TimeZone.getDefault());
        return formatter.format(new Date());
    }
    
    /**
     * Initialize navigation events CSV with header row.
     */
    private void initializeNavigationEventsCSV() {
        navigationEventsBuffer.clear();
        String header = "timestamp,eventType,puckState,offRoute,wrongWay,reroute,rerouteReason,distance,theta,sdot,smoothedDistance,smoothedAngle,trend,vLat,dOffAdaptive,dynamicRerouteTrigger,stepIndex,legIndex,additionalInfo\n";
        File file = getNavigationEventsFileURL();
        if (file == null || !file.exists()) navigationEventsBuffer.add(header);
    }
    
    /**
     * Initialize location updates CSV with header row.
     */
    private void initializeLocationUpdatesCSV() {
        locationUpdatesBuffer.clear();
        String header = "timestamp,type,latitude,longitude,altitude,horizontalAccuracy,verticalAccuracy,speed,speedAccuracy,course,courseAccuracy,isQualified,puckState,snappedLatitude,snappedLongitude,distanceRemaining,durationRemaining,fractionTraveled,stepIndex,legIndex\n";
        File file = getLocationUpdatesFileURL();
        if (file == null || !file.exists()) locationUpdatesBuffer.add(header);
    }
    
    /**
     * Initialize route data CSV with header row.
     */
    private void initializeRouteDataCSV() {
        routeDataBuffer.clear();
        String header = "timestamp,sessionID,routeDistance,expectedTravelTime,legCount,stepCount,waypointCount,waypoints,startLatLng,endLatLng,profileIdentifier,routeType,mapOption,routeGeometry,currentRequestID,requestBody\n";
        File file = getRouteDataFileURL();
        if (file == null || !file.exists()) routeDataBuffer.add(header);
    }
    
    /**
     * Flush navigation events buffer to file.
     */
    private void flushNavigationEventsBuffer() {
        // Buffers emptied by clearAllBuffers or stopCSVSession cause no write here.
        if (navigationEventsBuffer.isEmpty()) return;
        
        File file = getNavigationEventsFileURL();
        // Without a base directory, nothing is written and the rows stay in the buffer.
        if (file == null) return;
        
        String content = String.join("", navigationEventsBuffer);
        writeToFile(file, content);
        
        // Clear buffer and reinitialize with header
        navigationEventsBuffer.clear();
        // After the write, the buffer restarts empty, since the file already holds the header row.
        initializeNavigationEventsCSV();
    }
    
    /**
     * Flush location updates buffer to file.
     */
    private void flushLocationUpdatesBuffer() {
        if (locationUpdatesBuffer.isEmpty()) return;
        
        File file = getLocationUpdatesFileURL();
        if (file == null) return;
        
        String content = String.join("", locationUpdatesBuffer);
        writeToFile(file, content);
        
        // Clear buffer and reinitialize with header
        locationUpdatesBuffer.clear();
        initializeLocationUpdatesCSV();
    }
    
    /**
     * Flush route data buffer to file.
     */
    private void flushRouteDataBuffer() {
        if (routeDataBuffer.isEmpty()) return;
        
        File file = getRouteDataFileURL();
        if (file == null) return;
        
        String content = String.join("", routeDataBuffer);
        writeToFile(file, content);
        
        // Clear buffer and reinitialize with header
        routeDataBuffer.clear();
        initializeRouteDataCSV();
    }
    
    /**
     * Flush all CSV buffers to their respective files.
     */
    private void flushAllCSVBuffers() {
        flushNavigationEventsBuffer();
        flushLocationUpdatesBuffer();
        flushRouteDataBuffer();
    }
    
    /**
     * Get navigation events file.
     */
    private File getNavigationEventsFileURL() {
        if (baseDirectory == null) return null;
        return new File(baseDirectory, "Android_" + csvSessionID + "_navigation_events.csv");
    }
    
    /**
     * Get location updates file.
     */
    private File getLocationUpdatesFileURL() {
        if (baseDirectory == null) return null;
        return new File(baseDirectory, "Android_" + csvSessionID + "_location_updates.csv");
    }
    
    /**
     * Get route data file.
     */
    private File getRouteDataFileURL() {
        if (baseDirectory == null) return null;
        return new File(baseDirectory, "Android_" + csvSessionID + "_route_data.csv");
    }
    
    /**
     * Write content to file, appending if the file already exists.
     */
    private void writeToFile(File file, String content) {
        // The append flag is file.exists(). The first flush of a session creates the file, and
        // later flushes append to it instead of overwriting earlier rows.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, file.exists()))) {
            writer.write(content);
        } catch (IOException e) {
            Log.e(TAG, "❌ NbLogger: Error writing to file", e);
        }
    }
    
    /**
     * Create ZIP archive containing specified files.
     */
    private void createZipArchive(List<File> files, File zipFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            
            // Files are copied through a 1 KB buffer rather than being read whole into memory.
            byte[] buffer = new byte[1024];
            
            for (File file : files) {
                // Entries use only the file name, so the archive is flat.
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);
                
                try (FileInputStream fis = new FileInputStream(file)) {
                    int length;
                    // read() returns -1 at end of stream, so the loop stops there.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
                
                zos.closeEntry();
                Log.i(TAG, "  Added to ZIP: " + file.getName());
            }
        }
    }
    
    /**
     * Escape CSV field value (handle commas, quotes, newlines).
     */
    private String escapeCSV(String value) {
        // A null value becomes an empty field rather than the text "null".
        if (value == null) return "";
        
        // Only fields with a comma, quote or newline are quoted, and inner quotes are doubled. For
        // example, a,b becomes "a,b", and say "hi" becomes "say ""hi""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            value = value.replace("\"", "\"\"");
            value = "\"" + value + "\"";
        }
        
        return value;
    }
    
    /**
     * Format file size in human-readable format.
     */
    private String formatFileSize(long bytes) {
        // The thresholds are binary. For example, 1536 bytes gives "1.50 KB", and 1048576 bytes
        // gives "1.00 MB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2f KB", (double) bytes / 1024);
        } else {
            return String.format(Locale.US, "%.2f MB", (double) bytes / (1024 * 1024));
        }
    }
    
    /**
     * Check if the logger is initialized with context.
     *
     * @return true if initialized
     */
    public boolean isInitialized() {
        // Both a context and a resolved directory are required, because file operations depend on
        // both.
        return context != null && baseDirectory != null;
    }
    
    /**
     * Enable logging (console + CSV).
     */
    public void enableLogging() {
        isLoggingEnabled = true;
        Log.i(TAG, "✅ NbLogger: Logging enabled (console + CSV)");
    }
    
    /**
     * Disable logging (console + CSV).
     */
    public void disableLogging() {
        isLoggingEnabled = false;
        Log.i(TAG, "⏸ NbLogger: Logging disabled");
    }
    
    /**
     * Check if logging is enabled.
     *
     * @return Inner logging state
     */
    public boolean isLoggingEnabled() {
        return isLoggingEnabled;
    }
    
    /**
     * Core single-entry write method.
     * Adds timestamp and session_id, serializes to JSON, stores it in memory and writes it to Logcat.
     * Only writes if logging is enabled.
     *
     * @param entry Map containing log entry data
     */
    public void write(Map<String, Object> entry) {
        // While logging is disabled, entries are dropped, not queued.
        if (!isLoggingEnabled) return;
        
        try {
            // The caller's map is copied so it is never modified. The timestamp and session_id put
            // afterwards overwrite any keys of the same name the caller supplied.
            Map<String, Object> entryCopy = new HashMap<>(entry);
            entryCopy.put("timestamp", dateFormatter.format(new Date()));
            entryCopy.put("session_id", sessionId);
            
            String jsonEntry = gson.toJson(entryCopy);
            logs.add(jsonEntry);
            
            if (logs.size() > MAX_LOG_ENTRIES) {
                // Only the oldest entries are dropped, keeping the newest MAX_LOG_ENTRIES. For
                // example, a size of 20001 clears subList(0, 1). On a CopyOnWriteArrayList each
                // clear copies the backing array.
                logs.subList(0, logs.size() - MAX_LOG_ENTRIES).clear();
            }
            
            Log.d(TAG, "📍 NavLog: " + jsonEntry);
        } catch (Exception e) {
            Log.e(TAG, "⚠️ NbLogger: Failed to serialize log entry", e);
        }
    }
    
    /**
     * Log scenario event.
     * Only logs if logging is enabled.
     *
     * @param action Scenario event name
     * @param data Optional additional data
     */
    public void scenario(String action, Map<String, Object> data) {
        if (!isLoggingEnabled()) return;
        
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "scenario");
        entry.put("event", action);
        // The data keys are added after type and event, so a "type" or "event" key in data
        // replaces them.
        if (data != null) entry.putAll(data);
        write(entry);
    }
    
    /**
     * Scenario convenience method with string action only.
     */
    public void scenario(String action) {
        scenario(action, null);
    }
    
    /**
     * Log navigation features snapshot.
     * Only logs if logging is enabled.
     *
     * @param d Distance value
     * @param theta Theta value
     * @param sdot Sdot value
     * @param cep CEP value
     * @param speed Speed value
     * @param parallel Parallel flag
     * @param zOK zOK flag
     */
    public void features(double d, double theta, double sdot, double cep, double speed, boolean parallel, boolean zOK) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "features");
        entry.put("d", d);
        entry.put("theta", theta);
        entry.put("sdot", sdot);
        entry.put("cep", cep);
        entry.put("speed", speed);
        entry.put("parallel", parallel);
        entry.put("zOK", zOK);
        write(entry);
    }
    
    /**
     * Log state transition with puck state enum.
     * Only logs if logging is enabled.
     *
     * @param from Previous state
     * @param to New state
     * @param reason Transition reason
     * @param thresholds Threshold values
     */
    public void fsm(PuckState from, PuckState to, String reason, Map<String, Double> thresholds) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "fsm");
        // The from and to states must be non-null, because getValue() is called on them directly.
        entry.put("from", from.getValue());
        entry.put("to", to.getValue());
        entry.put("reason", reason);
        if (thresholds != null) entry.put("thresholds", thresholds);
        write(entry);
    }
    
    /**
     * Log state transition with string states.
     */
    public void fsm(String from, String to, String reason, Map<String, Object> extra) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "fsm");
        entry.put("from", from);
        entry.put("to", to);
        entry.put("reason", reason);
        // The extra keys are added last and can replace type, from, to or reason.
        if (extra != null) entry.putAll(extra);
        write(entry);
    }
    
    /**
     * Log Dead Reckoning state.
     * Only logs if logging is enabled.
     *
     * @param enabled DR enabled state
     */
    public void dr(boolean enabled) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "dr");
        entry.put("enabled", enabled);
        write(entry);
    }
    
    /**
     * Log the puck state decision.
     * Only logs if logging is enabled.
     *
     * @param choice Puck state choice
     * @param reason Reason text
     * @param priority Priority level
     * @param usedOffroute Used off-route flag
     * @param usedWrongWay Used wrong-way flag
     * @param usedDROff Dead Reckoning hold flag
     */
    public void decision(PuckState choice, String reason, int priority, boolean usedOffroute, boolean usedWrongWay, boolean usedDROff) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "decision");
        // The choice must be non-null, because getValue() is called on it directly.
        entry.put("state", choice.getValue());
        entry.put("reason", reason);
        entry.put("priority", priority);
        entry.put("offroute", usedOffroute);
        entry.put("wrongWay", usedWrongWay);
        entry.put("drHold", usedDROff);
        write(entry);
    }
    
    /**
     * Log debug message.
     * Only logs if logging is enabled.
     *
     * @param tag Debug tag
     * @param message Debug message
     */
    public void debug(String tag, String message) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "debug");
        entry.put("tag", tag);
        entry.put("message", message);
        write(entry);
    }
    
    /**
     * Log route switch operation.
     * Only logs if logging is enabled.
     *
     * @param newRouteIndex New route index
     */
    public void routeSwitch(int newRouteIndex) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "route.switch");
        entry.put("new_route_index", newRouteIndex);
        write(entry);
    }
    
    /**
     * Log step adjustment operation.
     * Only logs if logging is enabled.
     *
     * @param forwardDelta Forward step delta
     * @param rationale Adjustment rationale
     */
    public void stepAdjust(int forwardDelta, String rationale) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "step.adjust");
        entry.put("delta", forwardDelta);
        entry.put("cause", rationale);
        write(entry);
    }
    
    /**
     * Log reroute request.
     * Only logs if logging is enabled.
     *
     * @param reason Reroute reason
     * @param offroute Offroute flag
     */
    public void rerouteRequest(String reason, boolean offroute) {
        if (!isLoggingEnabled()) return;
        
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "reroute.ask");
        entry.put("reason", reason);
        entry.put("hardOffroute", offroute);
        write(entry);
    }
    
    /**
     * Log reroute request with simple reason.
     */
    public void rerouteAsk(String reason) {
        rerouteRequest(reason, false);
    }
    
    /**
     * Get all stored logs.
     *
     * @return List of JSON log entries
     */
    public List<String> getAllLogs() {
        // Callers receive a snapshot copy, so later writes do not show up in it.
        return new ArrayList<>(logs);
    }
    
    /**
     * Clear all stored logs.
     */
    public void clearLogs() {
        logs.clear();
    }
    
    /**
     * Clear all in-memory log buffers (logs and CSV buffers).
     */
    public void clearAllBuffers() {
        logs.clear();
        navigationEventsBuffer.clear();
        locationUpdatesBuffer.clear();
        routeDataBuffer.clear();
        
        Log.i(TAG, "🗑 NbLogger: All buffers cleared");
    }
    
    /**
     * Release all resources and stop CSV logging.
     * Call this when the app is terminating or when you want to fully clean up.
     * Stops CSV session, flushes all buffers, and clears memory.
     */
    public void release() {
        // Buffers are flushed only for an active session. Otherwise, clearAllBuffers simply
        // discards their contents.
        if (isCSVLoggingEnabled) {
            flushAllCSVBuffers();
            isCSVLoggingEnabled = false;
        }
        // Clearing also empties the in-memory JSON logs, not just the CSV buffers.
        clearAllBuffers();
        isLoggingEnabled = false;
        csvSessionID = "";
        
        Log.i(TAG, "✅ NbLogger: Resources released");
    }
    
    /**
     * Export logs as a single string.
     *
     * @return All logs joined with newlines
     */
    public String exportLogs() {
        // Entries are separated by newlines with no trailing newline, and an empty log yields an
        // empty string.
        return String.join("\n", logs);
    }
    
    /**
     * Memory usage information class.
     */
    public static class MemoryUsageInfo {
        public final int logsCount;
        public final long logsBytes;
        public final int navEventsCount;
        public final long navEventsBytes;
        public final int locUpdatesCount;
        public final long locUpdatesBytes;
        public final int routeDataCount;
        public final long routeDataBytes;
        
        public MemoryUsageInfo(int logsCount, long logsBytes, int navEventsCount, long navEventsBytes,
                       int locUpdatesCount, long locUpdatesBytes, int routeDataCount, long routeDataBytes) {
            this.logsCount = logsCount;
            this.logsBytes = logsBytes;
            this.navEventsCount = navEventsCount;
            this.navEventsBytes = navEventsBytes;
            this.locUpdatesCount = locUpdatesCount;
            this.locUpdatesBytes = locUpdatesBytes;
            this.routeDataCount = routeDataCount;
            this.routeDataBytes = routeDataBytes;
        }
        
        public long getTotalBytes() {
            return logsBytes + navEventsBytes + locUpdatesBytes + routeDataBytes;
        }
        
        public String toReadableString() {
            // All sizes are divided by 1024.0, so 2048 bytes shows as 2.00 KB.
            return String.format(Locale.US,
                "Logs: %d entries (%.2f KB)\n" +
                "NavEvents: %d entries (%.2f KB)\n" +
                "LocUpdates: %d entries (%.2f KB)\n" +
                "RouteData: %d entries (%.2f KB)\n" +
                "Total: %.2f KB",
                logsCount, logsBytes / 1024.0,
                navEventsCount, navEventsBytes / 1024.0,
                locUpdatesCount, locUpdatesBytes / 1024.0,
                routeDataCount, routeDataBytes / 1024.0,
                getTotalBytes() / 1024.0);
        }
    }
    
    /**
     * Get current memory usage of all buffers and logs.
     *
     * @return Memory usage information
     */
    public MemoryUsageInfo getMemoryUsage() {
        long logsBytes = 0;
        for (String log : logs) {
            // This is an estimate of 2 bytes per UTF-16 char that ignores object overhead, so a
            // 100-character string counts as 200 bytes.
            logsBytes += log.length() * 2L; // UTF-16 encoding: 2 bytes per char
        }
        
        long navEventsBytes = 0;
        for (String event : navigationEventsBuffer) {
            navEventsBytes += event.length() * 2L;
        }
        
        long locUpdatesBytes = 0;
        for (String update : locationUpdatesBuffer) {
            locUpdatesBytes += update.length() * 2L;
        }
        
        long routeDataBytes = 0;
        for (String route : routeDataBuffer) {
            routeDataBytes += route.length() * 2L;
        }
        
        return new MemoryUsageInfo(
            logs.size(), logsBytes,
            navigationEventsBuffer.size(), navEventsBytes,
            locationUpdatesBuffer.size(), locUpdatesBytes,
            routeDataBuffer.size(), routeDataBytes
        );
    }
    
    /**
     * Start a CSV logging session.
     * Generates a new session ID and prepares the CSV buffers with headers.
     * Session ID format: yyyy-MM-dd-HH-mm-ss
     */
    public void startCSVSession() {
        // Check if context is available - critical for file storage
        if (!isInitialized()) {
            // When not initialized, the previous csvSessionID and flags are left untouched.
            Log.w(TAG, "⚠️ NbLogger: Cannot start CSV session - not initialized with context");
            return;
        }
        
        // Generate new session ID with format: yyyy-MM-dd-HH-mm-ss
        csvSessionID = generateCSVSessionID();
        // Starting while a session is active re-initializes the buffers, so rows not yet flushed
        // are discarded and a new file set is used.
        isCSVLoggingEnabled = true;
        
        // Initialize CSV buffers with headers
        initializeNavigationEventsCSV();
        initializeLocationUpdatesCSV();
        initializeRouteDataCSV();
        
        Log.i(TAG, "✅ NbLogger: CSV session started - " + csvSessionID);
    }
    
    /**
     * Stop CSV session and flush all data to files.
     * Session ID remains available until next startCSVSession() or release() call.
     */
    public void stopCSVSession() {
        if (!isCSVLoggingEnabled) {
            Log.w(TAG, "⚠️ NbLogger: No active CSV session to stop");
            return;
        }
        
        // Flush all buffers to ensure data is written
        flushAllCSVBuffers();
        
        // Disable CSV logging
        isCSVLoggingEnabled = false;
        
        // Clear buffer arrays (but keep session ID for reference)
        navigationEventsBuffer.clear();
        locationUpdatesBuffer.clear();
        routeDataBuffer.clear();
        
        // Get files for logging
        List<File> files = getCSVSessionFiles(csvSessionID);
        
        Log.i(TAG, "✅ NbLogger: CSV session stopped - " + csvSessionID);
        Log.i(TAG, "📁 CSV files saved (" + files.size() + " files):");
        for (File file : files) {
            if (file.exists()) {
                long fileSize = file.length();
                Log.i(TAG, "   - " + file.getName() + " (" + formatFileSize(fileSize) + ")");
            } else {
                Log.w(TAG, "   - " + file.getName() + " (FILE NOT FOUND)");
            }
        }
        Log.i(TAG, "📂 Location: " + (baseDirectory != null ? baseDirectory.getAbsolutePath() : "unknown"));
    }
    
    /**
     * Log navigation event to CSV.
     *
     * @param timestamp The timestamp of the event
     * @param eventType The type of event
     * @param puckState The current puck state
     * @param offRoute Whether the vehicle is off-route
     * @param wrongWay Whether the vehicle is going the wrong way
     * @param reroute Whether a reroute is required
     * @param rerouteReason The reason for reroute
     * @param distance Distance value
     * @param theta Current theta value
     * @param sdot Current sdot value  
     * @param smoothedDistance Smoothed distance value
     * @param smoothedAngle Smoothed angle value
     * @param trend Trend value
     * @param vLat Lateral velocity value
     * @param dOffAdaptive Adaptive off-route distance
     * @param dynamicRerouteTrigger Dynamic reroute trigger
     * @param stepIndex Current step index
     * @param legIndex Current leg index
     * @param additionalInfo Additional information about the event
     */
    public void logNavigationEventToCSV(double timestamp, String eventType, String puckState,
                                       boolean offRoute, boolean wrongWay, boolean reroute, 
                                       String rerouteReason, double distance, double theta, double sdot,
                                       double smoothedDistance, double smoothedAngle, double trend, 
                                       double vLat, double dOffAdaptive, double dynamicRerouteTrigger, 
                                       int stepIndex, int legIndex, String additionalInfo) {
        // A row is recorded only when both a CSV session is active and logging in general is
        // enabled.
        if (!isCSVLoggingEnabled || !isLoggingEnabled) {
            return;
        }
        
        // Locale.US keeps the decimal separator a dot, so numbers never add commas inside a CSV
        // field. %f prints six decimals, and %b prints true or false.
        String line = String.format(Locale.US,
            "%f,%s,%s,%b,%b,%b,%s,%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%d,%s\n",
            timestamp, escapeCSV(eventType), escapeCSV(puckState), 
            offRoute, wrongWay, reroute, escapeCSV(rerouteReason),
            distance, theta, sdot, smoothedDistance, smoothedAngle, trend,
            vLat, dOffAdaptive, dynamicRerouteTrigger, stepIndex, legIndex, escapeCSV(additionalInfo));
        
        navigationEventsBuffer.add(line);
        
        // A buffered header row counts toward the limit, so the first flush happens after 9999 data rows.
        if (navigationEventsBuffer.size() >= MAX_BUFFER_SIZE) {
            flushNavigationEventsBuffer();
        }
    }
    
    /**
     * Log raw location update to CSV.
     *
     * @param timestamp The timestamp from the location update
     * @param latitude The latitude coordinate
     * @param longitude The longitude coordinate
     * @param altitude The altitude
     * @param horizontalAccuracy The horizontal accuracy
     * @param speed The speed
     * @param course The course/bearing
     */
    public void logRawLocationToCSV(double timestamp, double latitude, double longitude,
                                   double altitude, double horizontalAccuracy, double speed, 
                                   double course) {
        if (!isCSVLoggingEnabled || !isLoggingEnabled) {
            return;
        }
        
        // Raw rows fill only the columns a raw fix has. The other columns are left empty, and type
        // is the literal "raw".
        String line = String.format(Locale.US,
            "%f,%s,%f,%f,%f,%f,,%f,,%f,,,,,,,,,\n",
            timestamp, "raw", latitude, longitude, altitude,
            horizontalAccuracy, speed, course);
        
        locationUpdatesBuffer.add(line);
        
        if (locationUpdatesBuffer.size() >= MAX_BUFFER_SIZE) {
            flushLocationUpdatesBuffer();
        }
    }
    
    /**
     * Log processed location update to CSV.
     *
     * @param timestamp The timestamp from the location update
     * @param latitude The latitude coordinate
     * @param longitude The longitude coordinate
     * @param horizontalAccuracy The horizontal accuracy
     * @param speed The speed
     * @param course The course/bearing
     * @param puckState The current puck state
     * @param snappedLatitude The snapped latitude
     * @param snappedLongitude The snapped longitude
     * @param unused Unused parameter
     * @param unused2 Unused parameter
     * @param distanceRemaining Distance remaining to destination
     * @param durationRemaining Duration remaining to destination
     * @param fractionTraveled Progress fraction
     * @param stepIndex Step index
     * @param legIndex Leg index
     */
    public void logLocationToCSV(double timestamp, double latitude, double longitude,
                                double horizontalAccuracy, double speed, double course, 
                                String puckState, double snappedLatitude, 
                                double snappedLongitude, double unused, double unused2, 
                                double distanceRemaining,
                                double durationRemaining, double fractionTraveled, 
                                int stepIndex, int legIndex) {
        if (!isCSVLoggingEnabled || !isLoggingEnabled) {
            return;
        }
        
        // The unused and unused2 parameters are never written to the row, and type is the literal
        // "processed".
        String line = String.format(Locale.US,
            "%f,%s,%f,%f,,%f,,%f,,%f,,,%s,%f,%f,%f,%f,%f,%d,%d\n",
            timestamp, "processed", latitude, longitude,
            horizontalAccuracy, speed, course,
            escapeCSV(puckState), snappedLatitude, snappedLongitude,
            distanceRemaining, durationRemaining, fractionTraveled,
            stepIndex, legIndex);
        
        locationUpdatesBuffer.add(line);
        
        if (locationUpdatesBuffer.size() >= MAX_BUFFER_SIZE) {
            flushLocationUpdatesBuffer();
        }
    }
    
    /**
     * Log route data to CSV.
     *
     * @param timestamp The timestamp when the route was fetched
     * @param sessionID The session ID
     * @param totalDistance Total route distance
     * @param totalTravelTime Total route expected travel time
     * @param numberOfLegs Number of legs in the route
     * @param numberOfSteps Number of steps in the route
     * @param numberOfWaypoints Number of waypoints in the route
     * @param waypoints Waypoints
     * @param startLatLng Start location
     * @param endLatLng End location
     * @param profileIdentifier Profile identifier
     * @param routeType Route type
     * @param mapOption Map option
     * @param routeGeometry Route geometry data
     * @param currentRequestID Current request ID
     * @param requestBody Request body
     */
    public void logRouteToCSV(double timestamp, String sessionID, double totalDistance,
                             double totalTravelTime, int numberOfLegs, int numberOfSteps,
                             int numberOfWaypoints, String waypoints, String startLatLng,
                             String endLatLng, String profileIdentifier, String routeType,
                             String mapOption, String routeGeometry, String currentRequestID,
                             String requestBody) {
        if (!isCSVLoggingEnabled || !isLoggingEnabled) {
            return;
        }
        
        // Written to file immediately
        String line = String.format(Locale.US,
            "%f,%s,%f,%f,%d,%d,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
            timestamp, sessionID, totalDistance, totalTravelTime,
            numberOfLegs, numberOfSteps, numberOfWaypoints,
            escapeCSV(waypoints), escapeCSV(startLatLng), escapeCSV(endLatLng),
            escapeCSV(profileIdentifier), escapeCSV(routeType), escapeCSV(mapOption),
            escapeCSV(routeGeometry), escapeCSV(currentRequestID), escapeCSV(requestBody));
        
        routeDataBuffer.add(line);
        // Route rows bypass buffering. Every call flushes, so each route is on disk right away.
        flushRouteDataBuffer();
    }
    
    /**
     * Get current CSV session files as a list.
     * Returns files from the current CSV session.
     *
     * @return List of CSV files for current session
     */
    public java.util.List<File> getCurrentCSVFiles() {
        return getCSVSessionFiles(csvSessionID);
    }
    
    /**
     * Get all available CSV session IDs by scanning the base directory.
     *
     * @return List of session IDs that have CSV files
     */
    public java.util.List<String> getAllCSVSessions() {
        List<String> sessionIDs = new ArrayList<>();
        
        // An uninitialized logger or a missing directory yields an empty list, never null.
        if (!isInitialized() || baseDirectory == null || !baseDirectory.exists()) {
            return sessionIDs;
        }
        
        File[] files = baseDirectory.listFiles();
        if (files == null) {
            return sessionIDs;
        }

        for (File file : files) {
            String fileName = file.getName();
            // Only names with both the Android_ prefix and the .csv suffix count, so ZIP archives
            // and other files are ignored.
            if (fileName.endsWith(".csv") && fileName.startsWith("Android_")) {
                // Extract session ID from filename
                String withoutPrefix = fileName.substring(8); // Remove "Android_"
                String withoutSuffix = withoutPrefix.replace(".csv", ""); // Remove ".csv"

                // Take only first 19 chars for timestamp: YYYY-MM-DD-HH-mm-ss
                if (withoutSuffix.length() >= 19) {
                    String sessionID = withoutSuffix.substring(0, 19);
                    // Each session has up to three CSV files, so the same ID turns up several
                    // times. Only the first occurrence is kept, which preserves listFiles() order.
                    if (!sessionIDs.contains(sessionID)) {
                        sessionIDs.add(sessionID);
                    }
                }
            }
        }
        
        return sessionIDs;
    }
    
    /**
     * Get existing CSV files for a specific session ID.
     *
     * @param sessionID The session ID to get files for
     * @return List of CSV files
     */
    public java.util.List<File> getCSVSessionFiles(String sessionID) {
        List<File> files = new ArrayList<>();
        
        // Only files that already exist are returned, in the order navigation events, location
        // updates, route data.
        if (!isInitialized() || baseDirectory == null) {
            return files;
        }
        
        // Check for each CSV file type
        File navEventsFile = new File(baseDirectory, "Android_" + sessionID + "_navigation_events.csv");
        if (navEventsFile.exists()) {
            files.add(navEventsFile);
        }
        
        File locationFile = new File(baseDirectory, "Android_" + sessionID + "_location_updates.csv");
        if (locationFile.exists()) {
            files.add(locationFile);
        }
        
        File routeFile = new File(baseDirectory, "Android_" + sessionID + "_route_data.csv");
        if (routeFile.exists()) {
            files.add(routeFile);
        }
        
        return files;
    }
    
    /**
     * Create a ZIP file containing all CSV files for a session.
     * The ZIP file is saved in the same directory as the CSV files.
     *
     * @param sessionID The session ID to export
     * @return File object for the created ZIP file, or null if no files or export fails
     */
    public File exportCSVSession(String sessionID) {
        if (!isInitialized()) {
            Log.w(TAG, "⚠️ NbLogger: Cannot export CSV session - not initialized with context");
            return null;
        }
        
        try {
            // Get all CSV files for this session
            List<File> files = getCSVSessionFiles(sessionID);
            
            // A session with no files on disk yields null and no ZIP is created.
            if (files.isEmpty()) {
                Log.e(TAG, "❌ No files found for session: " + sessionID);
                return null;
            }
            
            // Create ZIP file in the same directory as CSV files
            if (baseDirectory == null) {
                Log.e(TAG, "❌ Base directory not found");
                return null;
            }
            
            // The ZIP ends in .zip rather than .csv, so getAllCSVSessions does not count it as a
            // session file.
            File zipFile = new File(baseDirectory, "Android_" + sessionID + "_navigation.zip");
            
            // Delete existing zip file if it exists
            if (zipFile.exists()) {
                // The result of delete() is not checked.
                zipFile.delete();
            }
            
            // Create the ZIP archive
            createZipArchive(files, zipFile);
            
            Log.i(TAG, "✅ NbLogger: ZIP created - " + zipFile.getAbsolutePath());
            return zipFile;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ NbLogger: Error exporting CSV session", e);
            return null;
        }
    }
    
    /**
     * Get the current CSV session ID.
     *
     * @return The current session ID, or empty string if none
     */
    public String getCurrentCSVSessionID() {
        return csvSessionID;
    }
    
    /**
     * Check if CSV logging is currently active.
     *
     * @return true if CSV logging is active
     */
    public boolean isCSVLogging() {
        return isCSVLoggingEnabled;
    }
    
    /**
     * Get the CSV logs directory.
     * This is the directory where CSV files are stored.
     *
     * @return The CSV logs directory, or null if not initialized
     */
    public File getCSVLogsDirectory() {
        return baseDirectory;
    }
    
    /**
     * Delete all old CSV sessions, keeping only the most recent ones.
     *
     * @param keepCount Number of recent sessions to keep
     */
    public void cleanupOldCSVSessions(int keepCount) {
        List<String> allSessions = getAllCSVSessions();
        
        // When there are no more sessions than keepCount, nothing is sorted or deleted.
        if (allSessions.size() <= keepCount) {
            return; // Nothing to delete
        }
        
        // Sort sessions by timestamp (newest first)
        allSessions.sort((a, b) -> b.compareTo(a));
        
        // Delete old sessions
        int deletedCount = 0;
        // After the sort, indices from keepCount onward are the older sessions. Indices 0 to
        // keepCount-1 survive.
        for (int i = keepCount; i < allSessions.size(); i++) {
            String sessionID = allSessions.get(i);
            List<File> files = getCSVSessionFiles(sessionID);
            
            for (File file : files) {
                // Failed deletions are not counted and the session files stay on disk.
                if (file.delete()) {
                    deletedCount++;
                }
            }
        }
        
        Log.i(TAG, "🗑 NbLogger: Cleaned up " + deletedCount + " old CSV files, kept " + keepCount + " recent sessions");
    }
    
    /**
     * Get the total storage used by all files in the logs directory.
     *
     * @return Total size in bytes
     */
    public long getTotalCSVStorageUsed() {
        if (!isInitialized() || baseDirectory == null || !baseDirectory.exists()) {
            return 0;
        }
        
        long totalSize = 0;
        File[] files = baseDirectory.listFiles();
        
        if (files != null) {
            for (File file : files) {
                // This is not recursive. Every top-level file counts, including ZIP archives, and
                // a subdirectory contributes only its own length.
                totalSize += file.length();
            }
        }
        
        return totalSize;
    }
}
