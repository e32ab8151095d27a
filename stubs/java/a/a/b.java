/*
 * Stand-in for PermissionsDispatcher's permissions.dispatcher.PermissionUtils, under the name the
 * app's obfuscated permission helpers use (a.a.b; PermissionsDispatcher is not served in the form
 * the app calls it). Only the members the app calls, doing what PermissionUtils does:
 *   a(Context, String...)  = hasSelfPermissions: every permission is granted;
 *   a(int...)              = verifyPermissions: a non-empty result with every entry granted;
 *   a(Activity, String...) = shouldShowRequestPermissionRationale: true for any permission the
 *                            system says to explain first.
 */
package a.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

public final class b {

    private b() {
    }

    public static boolean a(Context context, String... permissions) {
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean a(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean a(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
