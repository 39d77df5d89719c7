/*
 * Requests one runtime permission at a time and reports a grant to a PermissionListener.
 * requestPermission calls onPermissionGranted at once when the permission is already held;
 * otherwise it asks the system through the listener, which must be an Activity or Fragment, with
 * request code 1. The host must forward its onRequestPermissionsResult here, where a grant calls
 * the listener and a denial shows an error toast.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.dorlavan.reminder.R;

public final class PermissionHelper {
    private final Context context;
    private final PermissionListener listener;

    public PermissionHelper(Context context, PermissionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface PermissionListener {
        void onPermissionGranted(String permission);

    }

    /**
     * Other request codes are ignored; an empty result, which the system can deliver when the
     * request is interrupted, counts as a denial.
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean noResults;
        if (requestCode == 1) {
            noResults = grantResults.length == 0;
            if (!noResults) {
                // Only the first permission is checked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.listener.onPermissionGranted(permissions[0]);
                    return;
                }
            }
            Context context = this.context;
            String string = context.getString(R.string.error_you_deny_access);
            MessageUtil.showError(context, string);
        }
    }

    public final void requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionListener target = this.listener;
            // A listener that is neither an Activity nor a Fragment gets no request and no
            // callback.
            if (target instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) target, new String[]{permission}, 1);
            } else if (target instanceof Fragment) {
                ((Fragment) target).requestPermissions(new String[]{permission}, 1);
            }
        } else {
            this.listener.onPermissionGranted(permission);
        }
    }
}
