package im.weshine.stickers.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Requests storage write permission for MainActivity with request code 1, which
 * onRequestPermissionResult must match. If permission is already held, initStorage runs at once.
 * Otherwise the rationale check decides between handing a retry to runPermissionRetry and
 * requesting directly.
 */
final class MainPermissionHelper {

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestStoragePermission(MainActivity activity) {
        boolean canWriteStorage = PermissionUtils.hasSelfPermissions(activity, storagePermissions);
        if (canWriteStorage) {
            activity.initStorage();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.runPermissionRetry(new MainPermissionRetry(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }

    static void onRequestPermissionResult(MainActivity activity, int requestCode,
                                          int[] grantResults) {
        // Other request codes are ignored. A grant runs initStorage; otherwise the rationale check
        // picks between warnStorageNotWorking and onStorageDenied.
        switch (requestCode) {
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.initStorage();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                    activity.warnStorageNotWorking();
                } else {
                    activity.onStorageDenied();
                }
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending retry does not keep it alive. The retry does nothing
     * once the activity is collected.
     */
    private static final class MainPermissionRetry implements PermissionRequest {

        private final WeakReference<MainActivity> activityRef;

        private MainPermissionRetry(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            }
        }
    }
}
