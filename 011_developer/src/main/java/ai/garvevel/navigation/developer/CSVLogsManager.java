/*
 * Builds a chain of AlertDialog screens over the CSV navigation logs held by the NbLogger
 * singleton, so a user can browse sessions, inspect file sizes, share files and delete them.
 * showCSVLogsManagement is the only public entry point, and every other screen opens from a button
 * or list callback of an earlier dialog. Most screens query NbLogger again when they open, and
 * this class keeps only the context and the FileProvider authority as fields. Sharing turns files
 * into FileProvider content URIs sent through a chooser Intent, and formatFileSize produces the
 * size labels shown in messages and on buttons.
 */
package ai.garvevel.navigation.developer;

import ai.garvevel.navigation.core.offroute.NbLogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for CSV log file operations
 */
public class CSVLogsManager {
    private static final String TAG = "CSVLogsManager";
    /**
     * Used to build every dialog and toast and to start the share chooser.
     */
    private final Context context;
    private final String fileProviderAuthority;

    public CSVLogsManager(Context context) {
        this.context = context;
        // Derived from the package name, so package "com.example.app" gives
        // "com.example.app.fileprovider"; FileProvider.getUriForFile only accepts an authority
        // that matches a provider declared for the app.
        this.fileProviderAuthority = context.getPackageName() + ".fileprovider";
    }

    /**
     * Show CSV logs management options
     */
    public void showCSVLogsManagement() {
        // Check if logger is initialized
        if (!NbLogger.getInstance().isInitialized()) {
            // When the logger is not initialized, only this warning is shown, and the early return
            // keeps every CSV query below from running.
            new AlertDialog.Builder(context)
                .setTitle("⚠️ Logger Not Initialized")
                .setMessage("NbLogger is not initialized with context.\n\nCSV logging features are not available.")
                .setPositiveButton("OK", null)
                .show();
            return;
        }
        
        // Get all recorded sessions
        List<String> sessions = NbLogger.getInstance().getAllCSVSessions();
        
        // The base text depends on whether any session exists; an active recording then adds a
        // prefix naming its session ID.
        String message;
        if (sessions.isEmpty()) {
            message = "No sessions recorded yet.\nStart a navigation to create logs.";
        } else {
            message = "Manage your navigation logs";
        }
        
        if (NbLogger.getInstance().isCSVLogging()) {
            String currentSessionID = NbLogger.getInstance().getCurrentCSVSessionID();
            message = "📝 Currently logging: " + currentSessionID + "\n\n" + message;
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("📊 CSV Navigation Logs");
        builder.setMessage(message);
        
        // "View All" appears only when sessions exist, and "Stop & Export" only while recording;
        // the storage button is always added, so the dialog never ends up without buttons.
        if (!sessions.isEmpty()) {
            builder.setPositiveButton("📋 View All Sessions (" + sessions.size() + ")", 
                (dialog, which) -> showAllSessions());
        }
        
        if (NbLogger.getInstance().isCSVLogging()) {
            builder.setNeutralButton("💾 Stop & Export Current", 
                (dialog, which) -> stopAndExportCurrentSession());
        }
        
        // Add storage management button
        long totalSize = NbLogger.getInstance().getTotalCSVStorageUsed();
        // Total bytes across all sessions, formatted for the button label, for example 1536 bytes
        // gives "Storage: 1.5 KB".
        String sizeStr = formatFileSize(totalSize);
        builder.setNegativeButton("💾 Storage: " + sizeStr, 
            (dialog, which) -> showStorageManagement());
        
        builder.show();
    }

    /**
     * Show all recorded sessions
     */
    private void showAllSessions() {
        List<String> sessions = NbLogger.getInstance().getAllCSVSessions();
        
        if (sessions.isEmpty()) {
            Toast.makeText(context, "No sessions found", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Log.d(TAG, "📋 showAllSessions - Found " + sessions.size() + " sessions");
        
        // Convert sessionIDs to display format
        String[] sessionArray = sessions.toArray(new String[0]);
        // The list is capped at 20 entries in list order, so 25 sessions show only the first 20.
        // Display index i always comes from sessionArray[i], which lets the click index `which`
        // map back to the same session ID.
        String[] displayArray = new String[Math.min(sessions.size(), 20)];
        for (int i = 0; i < displayArray.length; i++) {
            String sessionID = sessionArray[i];
            // Each listed session costs one file lookup, which supplies the file count in its
            // label.
            List<File> files = NbLogger.getInstance().getCSVSessionFiles(sessionID);
            displayArray[i] = "📅 " + sessionID + " (" + files.size() + " files)";
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("📋 Recorded Sessions");
        
        builder.setItems(displayArray, (dialog, which) -> {
            String sessionID = sessionArray[which];
            showSessionDetail(sessionID);
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Show session detail with options
     */
    private void showSessionDetail(String sessionID) {
        Log.d(TAG, "📅 showSessionDetail - sessionID: " + sessionID);
        
        // Get files for this session
        List<File> files = NbLogger.getInstance().getCSVSessionFiles(sessionID);
        
        // Calculate total size
        long totalSize = 0;
        for (File file : files) {
            // Files that are listed but no longer on disk add nothing to the size, yet they still
            // count in files.size() in the message below.
            if (file.exists()) {
                totalSize += file.length();
            }
        }
        
        String sizeStr = formatFileSize(totalSize);
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("📅 Session: " + sessionID);
        builder.setMessage(files.size() + " files, Total: " + sizeStr);
        
        builder.setPositiveButton("📄 View Files Info", (dialog, which) -> {
            showSessionFilesInfo(sessionID);
        });
        
        // Share and delete both reuse the `files` list captured when this dialog was built, so
        // files that appear after that are not included.
        builder.setNeutralButton("📤 Share Files", (dialog, which) -> {
            shareCSVFiles(files);
        });
        
        builder.setNegativeButton("🗑 Delete Session", (dialog, which) -> {
            deleteSession(sessionID, files);
        });
        
        builder.show();
    }
    
    /**
     * Show info about all files in session
     */
    private void showSessionFilesInfo(String sessionID) {
        // Every file name is listed; a size line is added only for files that still exist.
        List<File> files = NbLogger.getInstance().getCSVSessionFiles(sessionID);
        
        StringBuilder message = new StringBuilder();
        for (File file : files) {
            message.append("📄 ").append(file.getName()).append("\n");
            if (file.exists()) {
                String sizeStr = formatFileSize(file.length());
                message.append("   Size: ").append(sizeStr).append("\n\n");
            }
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("📄 Session Files");
        builder.setMessage(message.toString());
        builder.setPositiveButton("OK", null);
        builder.show();
    }
    
    /**
     * Stop current session and export it
     */
    private void stopAndExportCurrentSession() {
        // The ID is read before stopCSVSession so that the lookup below targets the session that
        // was just stopped.
        String currentSessionID = NbLogger.getInstance().getCurrentCSVSessionID();
        NbLogger.getInstance().stopCSVSession();
        
        // Get files for the stopped session
        List<File> files = NbLogger.getInstance().getCSVSessionFiles(currentSessionID);
        Log.d(TAG, "📤 Stop & Export - Found " + files.size() + " files");
        
        if (files.isEmpty()) {
            Toast.makeText(context, "No files found to export", Toast.LENGTH_SHORT).show();
            return;
        }
        
        shareCSVFiles(files);
    }

    /**
     * Share CSV files using FileProvider
     */
    private void shareCSVFiles(List<File> files) {
        // An empty list exits with a toast before any URI or Intent is built.
        if (files.isEmpty()) {
            Toast.makeText(context, "No files to share", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Create URIs for all files
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (File file : files) {
                // Missing files are skipped. getUriForFile throws when a file lies outside the
                // paths the provider shares, and the catch below turns that into a toast.
                if (file.exists()) {
                    // Use FileProvider to create a content URI
                    Uri fileUri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
                    fileUris.add(fileUri);
                }
            }
            
            if (fileUris.isEmpty()) {
                Toast.makeText(context, "No valid files to share", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent shareIntent = new Intent();
            
            // One URI uses ACTION_SEND with a single EXTRA_STREAM, and two or more use
            // ACTION_SEND_MULTIPLE with the list; both are typed text/csv.
            if (fileUris.size() == 1) {
                // Single file
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                shareIntent.setType("text/csv");
            } else {
                // Multiple files
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                shareIntent.setType("text/csv");
            }
            
            // Grant read permission to the receiving app
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // The read-URI grant flag set above lets the chosen app open the content URIs without
            // its own file access.
            context.startActivity(Intent.createChooser(shareIntent, "Export Navigation Logs"));
        } catch (Exception e) {
            // Any failure, including the URI conversion, is logged and shown to the user instead
            // of propagating out of the dialog callback.
            Log.e(TAG, "Error sharing files", e);
            Toast.makeText(context, "Error sharing files: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Delete a specific session
     */
    private void deleteSession(String sessionID, List<File> files) {
        // Nothing is deleted until the user confirms; Cancel leaves the files untouched.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Delete Session?");
        builder.setMessage("This will delete " + files.size() + " files for session " + sessionID + ".\n\nThis action cannot be undone.");
        
        builder.setPositiveButton("Delete", (dialog, which) -> {
            int deletedCount = 0;
            for (File file : files) {
                // delete returns false for a failed or already missing file, so deletedCount can
                // be lower than files.size(), and each such file is logged.
                if (file.delete()) {
                    deletedCount++;
                } else {
                    Log.e(TAG, "❌ Failed to delete " + file.getName());
                }
            }
            Log.d(TAG, "🗑 Deleted " + deletedCount + " files");
            Toast.makeText(context, "Deleted " + deletedCount + " files", Toast.LENGTH_SHORT).show();
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Show storage management options
     */
    private void showStorageManagement() {
        // Size and session count are read again here, so they reflect any deletions made since the
        // main dialog opened.
        long totalSize = NbLogger.getInstance().getTotalCSVStorageUsed();
        List<String> sessions = NbLogger.getInstance().getAllCSVSessions();
        
        String sizeStr = formatFileSize(totalSize);
        String message = "Total: " + sizeStr + "\nSessions: " + sessions.size();
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("💾 Storage Management");
        builder.setMessage(message);
        
        // The cleanup options depend on session count. With 12 sessions all three buttons appear;
        // with 7, only "Keep 5" and "Delete All"; with 3, only "Delete All"; with 0, the dialog
        // has no buttons.
        if (sessions.size() > 10) {
            builder.setPositiveButton("🗑 Keep Only 10 Recent", (dialog, which) -> {
                NbLogger.getInstance().cleanupOldCSVSessions(10);
                Toast.makeText(context, "Kept 10 most recent sessions", Toast.LENGTH_SHORT).show();
            });
        }
        
        if (sessions.size() > 5) {
            builder.setNeutralButton("🗑 Keep Only 5 Recent", (dialog, which) -> {
                NbLogger.getInstance().cleanupOldCSVSessions(5);
                Toast.makeText(context, "Kept 5 most recent sessions", Toast.LENGTH_SHORT).show();
            });
        }
        
        if (!sessions.isEmpty()) {
            builder.setNegativeButton("🗑 Delete All Sessions", (dialog, which) -> {
                confirmDeleteAllSessions();
            });
        }
        
        builder.show();
    }
    
    /**
     * Confirm deletion of all sessions
     */
    private void confirmDeleteAllSessions() {
        // This list is captured when the confirmation opens, and the Delete All callback works on
        // it.
        List<String> sessions = NbLogger.getInstance().getAllCSVSessions();
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Delete All Sessions?");
        builder.setMessage("This will delete " + sessions.size() + " sessions.\n\nThis action cannot be undone.");
        
        builder.setPositiveButton("Delete All", (dialog, which) -> {
            int deletedCount = 0;
            for (String sessionID : sessions) {
                List<File> files = NbLogger.getInstance().getCSVSessionFiles(sessionID);
                for (File file : files) {
                    // Here a failed delete is simply not counted, so the toast reports only files
                    // that were actually removed.
                    if (file.delete()) {
                        deletedCount++;
                    }
                }
            }
            Toast.makeText(context, "Deleted " + deletedCount + " files from " + sessions.size() + " sessions", Toast.LENGTH_LONG).show();
        });
        
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Format file size in human readable format
     */
    private String formatFileSize(long bytes) {
        // Below 1024 bytes the raw count is shown. Below 1 MiB the value is in KB, and otherwise
        // in MB, with at most two decimals and trailing zeros dropped. For example, 1023 gives
        // "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("#.##");
            return df.format(bytes / 1024.0) + " KB";
        }
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(bytes / (1024.0 * 1024.0)) + " MB";
    }
}
