package im.weshine.stickers.ui.activity;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import a.a.a_2;
import a.a.b;

import java.lang.ref.WeakReference;

/**
 * Requests storage read permission for PostActivity with request code 0, which
 * onRequestPermissionResult must match. If permission is already held, openGallery runs at once.
 * Otherwise b.a decides between handing a retry to runPermissionRetry and requesting directly.
 */
final class PostPermissionHelper {
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void requestStoragePermission(PostActivity activity) {
        boolean canReadStorage = b.a((Context) activity, storagePermissions);
        if (canReadStorage) {
            activity.openGallery();
        } else if (b.a(activity, storagePermissions)) {
            activity.runPermissionRetry(new PostPermissionRetry(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void onRequestPermissionResult(PostActivity activity, int requestCode,
                                          int[] grantResults) {
        // Other request codes are ignored. A grant opens the gallery; otherwise b.a picks between
        // the two denial callbacks.
        switch (requestCode) {
            case 0:
                if (b.a(grantResults)) {
                    activity.openGallery();
                } else if (!b.a(activity, storagePermissions)) {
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
    private static final class PostPermissionRetry implements a_2 {

        private final WeakReference<PostActivity> activityRef;

        private PostPermissionRetry(PostActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void a() {
            PostActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 0);
            }
        }
    }
}
