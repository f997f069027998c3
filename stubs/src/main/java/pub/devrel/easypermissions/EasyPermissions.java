// Stand-in for pub.devrel.easypermissions.EasyPermissions (EasyPermissions). The real library is
// an AAR built on appcompat and its resources, which do not load under Robolectric. This one does
// the same checks with the platform: hasPermissions asks checkSelfPermission, requestPermissions
// shows the rationale when the platform says so and then asks Activity.requestPermissions, and
// onRequestPermissionsResult reports granted and denied permissions to the callbacks.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(PermissionRequest request) {
        Activity activity = request.getActivity();
        String[] perms = request.getPerms();
        if (hasPermissions(activity, perms)) {
            // Already granted: report it as a granted result.
            int[] results = new int[perms.length];
            onRequestPermissionsResult(request.getRequestCode(), perms, results, activity);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (showRationale && request.getRationale() != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(request.getRationale())
                    .setCancelable(false)
                    .setPositiveButton(request.getPositiveButtonText(), (d, w) ->
                            ActivityCompat.requestPermissions(activity, perms, request.getRequestCode()))
                    .setNegativeButton(request.getNegativeButtonText(), (d, w) -> {
                        if (activity instanceof PermissionCallbacks) {
                            List<String> denied = new ArrayList<>();
                            for (String perm : perms) {
                                denied.add(perm);
                            }
                            ((PermissionCallbacks) activity).onPermissionsDenied(request.getRequestCode(), denied);
                        }
                    })
                    .show();
            return;
        }
        ActivityCompat.requestPermissions(activity, perms, request.getRequestCode());
    }

    /** Sorts the result into granted and denied and tells each receiver that is a PermissionCallbacks. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) {
                continue;
            }
            PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
            if (!granted.isEmpty()) {
                callbacks.onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                callbacks.onPermissionsDenied(requestCode, denied);
            }
        }
    }
}
