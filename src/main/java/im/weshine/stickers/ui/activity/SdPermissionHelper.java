/*
 * Static helpers that take the activity as an argument keep the permission flow out of
 * SDPermissionActivity. The retry object holds the activity only through a weak reference, so a
 * pending retry does not keep a finished screen alive.
 */
package im.weshine.stickers.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Requests storage write permission for SDPermissionActivity with request code 2, which
 * onRequestPermissionResult must match. If permission is already held, onStorageGranted runs at
 * once. Otherwise the rationale check decides between handing a retry to runPermissionRetry and
 * requesting directly.
 */
final class SdPermissionHelper {

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestStoragePermission(SDPermissionActivity activity) {
        boolean canWriteStorage = PermissionUtils.hasSelfPermissions(activity, storagePermissions);
        if (canWriteStorage) {
            activity.onStorageGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.runPermissionRetry(new SdPermissionRetry(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 2);
        }
    }

    static void onRequestPermissionResult(SDPermissionActivity activity, int requestCode,
                                          int[] grantResults) {
        // Results with any other request code are ignored. A grant calls onStorageGranted. A
        // denial calls onStorageDeniedNotice when the system would no longer show a rationale, and
        // onStorageDenied when it still would. Both denial paths finish the activity.
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStorageGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                    activity.onStorageDeniedNotice();
                } else {
                    activity.onStorageDenied();
                }
                break;
        }
    }

    private static final class SdPermissionRetry implements PermissionRequest {

        private final WeakReference<SDPermissionActivity> activityRef;

        private SdPermissionRetry(SDPermissionActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void cancel() {
        }

        /**
         * Does nothing if the activity has already been collected. cancel is empty, so dropping
         * the retry just leaves permission unrequested.
         */
        @Override
        public void proceed() {
            SDPermissionActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 2);
            }
        }
    }
}
