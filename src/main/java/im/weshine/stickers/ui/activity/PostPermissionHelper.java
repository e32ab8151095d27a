package im.weshine.stickers.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Requests storage read permission for PostActivity with request code 0, which
 * onRequestPermissionResult must match. If permission is already held, openGallery runs at once.
 * Otherwise the rationale check decides between handing a retry to runPermissionRetry and
 * requesting directly.
 */
final class PostPermissionHelper {
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void requestStoragePermission(PostActivity activity) {
        boolean canReadStorage = PermissionUtils.hasSelfPermissions(activity, storagePermissions);
        if (canReadStorage) {
            activity.openGallery();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.runPermissionRetry(new PostPermissionRetry(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void onRequestPermissionResult(PostActivity activity, int requestCode,
                                          int[] grantResults) {
        // Other request codes are ignored. A grant opens the gallery; otherwise the rationale check
        // picks between the two denial callbacks.
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openGallery();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                    activity.onStoragePermissionDeniedAgain();
                } else {
                    activity.onStoragePermissionDenied();
                }
                break;
        }
    }

    /**
     * Weak reference, so a retry held after the activity is destroyed neither keeps it alive nor
     * requests anything.
     */
    private static final class PostPermissionRetry implements PermissionRequest {

        private final WeakReference<PostActivity> activityRef;

        private PostPermissionRetry(PostActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void proceed() {
            PostActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 0);
            }
        }
    }
}
