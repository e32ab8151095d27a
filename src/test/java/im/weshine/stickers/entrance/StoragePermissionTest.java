/*
 * Plays the system permission dialog for the storage permission. setUp mounts external storage and
 * denies the permission. answer checks the screen's last request, grants the permission in the
 * shadow app when the user says yes, and then delivers the result. The tests check what
 * MainActivity (request code 1) and SDPermissionActivity (request code 2) do with each answer: the
 * folder path, toasts, finishing and the result code.
 */
package im.weshine.stickers.entrance;

import im.weshine.stickers.start.Screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.SDPermissionActivity;
import im.weshine.stickers.util.AppConfig;

/** The storage permission as the main screen asks for it at start, and SDPermissionActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with the permission denied, so the screens ask for it.
        shadowOf(app).denyPermissions(STORAGE);
    }

    /** The user's answer to the system's permission dialog. */
    private void answer(Activity activity, int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code and the single storage permission must match what the screen asked for.
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        if (granted) {
            // The permission is granted before the callback, so a screen that checks it again
            // finds it held.
            shadowOf(app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, STORAGE, granted ? GRANTED : DENIED);
    }

    @Test
    public void mainScreenAsksAtStartAndSetsUpItsFoldersWhenGranted() {
        MainActivity main = Screen.main();
        // The path is cleared so the check below proves the grant is what set it.
        AppConfig.appStorageDir = null; // as AppConfig found it at a start without the permission
        answer(main, 1, true);
        // The path is the external storage directory, then "/", then the app's name.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/" + app.getString(R.string.app_name),
                AppConfig.appStorageDir);
    }

    @Test
    public void mainScreenDeniedShowsAMessageForEachKindOfDenial() {
        MainActivity main = Screen.main();
        // Denied for good (the system will not ask again).
        answer(main, 1, false);
        // With no rationale to show, the denial gives the "正常工作" toast.
        assertEquals("缺少外部存储空间读写权限，部分功能无法正常工作", ShadowToast.getTextOfLatestToast());

        // Denied once (the system would explain it next time).
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With the rationale flag set, the same denial gives the other toast and leaves the main
        // screen open.
        answer(main, 1, false);
        assertEquals("缺少外部存储空间读写权限，部分功能无法完成", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The flag is reset so it doesn't carry over into later checks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
    }

    @Test
    public void permissionScreenFinishesWithOkOnlyWhenGranted() {
        SDPermissionActivity screen = Robolectric.buildActivity(SDPermissionActivity.class).setup().get();
        answer(screen, 2, true);
        assertTrue(screen.isFinishing());
        // A grant finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The first answer granted the permission, so it is denied again before the second screen.
        shadowOf(app).denyPermissions(STORAGE);
        screen = Robolectric.buildActivity(SDPermissionActivity.class).setup().get();
        answer(screen, 2, false);
        assertTrue(screen.isFinishing());
        // A denial also finishes the screen, but with RESULT_CANCELED and the same toast as the
        // main screen's plain denial.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("缺少外部存储空间读写权限，部分功能无法正常工作", ShadowToast.getTextOfLatestToast());
    }
}
