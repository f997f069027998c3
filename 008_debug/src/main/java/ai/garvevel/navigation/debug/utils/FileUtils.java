package ai.garvevel.navigation.debug.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

/**
 * File access for the recording's part files and report. Errors are logged, not thrown.
 */
public class FileUtils {

    /**
     * Adds one entry to a part file kept as a JSON list in progress: the file reads "[e1,e2,]",
     * and readers drop the ",]" left before the closing bracket. Without append the list starts
     * over with this entry.
     */
    public static synchronized void write(String path, String json, boolean append) {
        File file = new File(path);
        makeParent(file);
        byte[] entry = (json + ",]").getBytes(StandardCharsets.UTF_8);
        try {
            if (append && file.length() > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // Overwrites the closing "]" of the list with the new entry and a new "]".
                    raf.seek(raf.length() - 1);
                    raf.write(entry);
                }
            } else {
                try (OutputStream out = new FileOutputStream(file, false)) {
                    out.write('[');
                    out.write(entry);
                }
            }
        } catch (IOException e) {
            Timber.e(e, "write %s", path);
        }
    }

    /**
     * Writes the text as it is, added at the end or replacing the file.
     */
    public static synchronized void writeForReport(String path, String text, boolean append) {
        File file = new File(path);
        makeParent(file);
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.e(e, "writeForReport %s", path);
        }
    }

    /**
     * The whole file as text, or null when it does not exist or cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.e(e, "readFile %s", path);
            return null;
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Timber.w("Could not delete %s", path);
        }
    }

    private static void makeParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
