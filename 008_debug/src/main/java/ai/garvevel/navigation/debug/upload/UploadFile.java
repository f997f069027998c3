/*
 * Moves debug files between the device and a Cloud Storage bucket. Both directions start from a
 * Storage client that setCredentials builds from a service-account JSON key, read either from an
 * app asset or from a stream the caller supplies. transmitFile then uploads a local file's bytes
 * as a text/plain object, and downloadGCPFile fetches a named object into the app's external cache
 * directory. Most failure paths print the stack trace and return null or nothing instead of
 * throwing; downloadGCPFile declares IOException.
 */
package ai.garvevel.navigation.debug.upload;

import android.content.Context;
import android.os.Build;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

public class UploadFile {

    public static final String PROJECT_ID = "your-gcp-project-id";

    private static final String DEFAULT_CREDENTIAL_ASSET_NAME = "garvevel-debug-gcp-key.json";
    public static final String BUCKET_NAME = "your-debug-bucket";

    private static final String STORAGE_EMULATOR_HOST = "STORAGE_EMULATOR_HOST";

    /**
     * Returns the trimmed asset name, or DEFAULT_CREDENTIAL_ASSET_NAME when the name is null or
     * blank.
     */
    private static String getCredentialAssetName() {
        String configuredAssetName = DEFAULT_CREDENTIAL_ASSET_NAME;
        if (configuredAssetName == null || configuredAssetName.trim().isEmpty()) {
            return DEFAULT_CREDENTIAL_ASSET_NAME;
        }
        return configuredAssetName.trim();
    }

    /**
     * Opens the key asset and passes it to the stream overload. If the asset is missing, the stack
     * trace is printed and null is returned, so callers must check the result for null.
     */
    public static Storage setCredentials(Context context) {
        String credentialAssetName = getCredentialAssetName();
        try (InputStream credentialFile = context.getAssets().open(credentialAssetName)) {
            return setCredentials(credentialFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Storage setCredentials(InputStream credentialFile) {
        GoogleCredentials credentials = null;
        // The try-with-resources closes the caller's stream, so that stream cannot be used again
        // after this call.
        try (InputStream serviceAccount = credentialFile) {
            credentials = GoogleCredentials.fromStream(serviceAccount);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The service-account credentials stay in effect unless the emulator branch below replaces
        // them.
        StorageOptions.Builder builder = StorageOptions.newBuilder().setProjectId(PROJECT_ID).setCredentials(credentials);
        // A storage emulator named by STORAGE_EMULATOR_HOST (environment, or system property of the
        // same name) is used instead of the cloud service, without credentials.
        String emulatorHost = System.getProperty(STORAGE_EMULATOR_HOST, System.getenv(STORAGE_EMULATOR_HOST));
        if (emulatorHost != null && !emulatorHost.isEmpty()) {
            builder.setHost(emulatorHost).setCredentials(NoCredentials.getInstance());
        }
        return builder.build().getService();
    }

    /**
     * Returns the created Blob, named newName in BUCKET_NAME. It returns null when storage is
     * null, the source file does not exist or is empty, or reading or uploading fails.
     */
    public static Blob transmitFile(Storage storage, String srcFileName, String newName) {
        if (storage == null) {
            return null;
        }

        File srcFile = new File(srcFileName);
        byte[] fileContent = null;

        if (!srcFile.exists()) {
            return null;
        }

        try (InputStream inputStream = new FileInputStream(srcFile)) {
            // The buffer is sized from available() and filled by a single read call; a size of
            // zero leads to the null return below.
            int size = inputStream.available();
            fileContent = new byte[size];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            bufferedInputStream.read(fileContent);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (fileContent.length == 0) {
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(srcFile);
            fileInputStream.close();

            BlobInfo.Builder blob = BlobInfo.newBuilder(BucketInfo.of(BUCKET_NAME), newName);
            // The content type is text/plain whatever the file holds.
            BlobInfo blobInfo = blob.setContentType("text/plain").build();
            return storage.create(blobInfo, fileContent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void downloadGCPFile(Context context, String gcpFileName) throws IOException {
        Storage storage = setCredentials(context);
        if (storage == null) {
            return;
        }

        // If the object is missing, storage.get returns null and the method returns without
        // creating a file.
        BlobId blobId = BlobId.of(BUCKET_NAME, gcpFileName);
        Blob servePlanBlob = storage.get(blobId);
        if (servePlanBlob == null) {
            return;
        }

        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir==null){
            return;
        }
        String destFileName = externalCacheDir.getAbsolutePath()+ "/" + gcpFileName;
        // Only a trailing "report" becomes "0", so ".../trip_report" is saved as ".../trip_0", the
        // name the import reads.
        destFileName = destFileName.replaceAll("report$", "0");
        // java.nio.file.Paths is only available from API 26, so older devices write through a
        // FileOutputStream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            servePlanBlob.downloadTo(Paths.get(destFileName));
        } else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(destFileName)) {
                // generationMatch() ties the download to the generation fetched above, so the read
                // fails if the object was replaced in between.
                servePlanBlob.downloadTo(fileOutputStream, Blob.BlobSourceOption.generationMatch());
            }
        }
    }
}
