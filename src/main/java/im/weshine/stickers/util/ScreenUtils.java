/*
 * Converts dp to pixels with a density read once, and looks up system bar sizes through the
 * framework's own resources. The static block runs when the class is first used, so
 * GifApplication.getInstance must already be set by then. density and screenWidth keep those first
 * values, even after a rotation. The bar lookups go by resource name in the android package and
 * give 0, or the key-based guess, when the device lacks that resource.
 */
package im.weshine.stickers.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import im.weshine.stickers.GifApplication;

/**
 * 屏幕相关工具. density and screenWidth are read once from the application's display metrics.
 */
public class ScreenUtils {

    public static float density;
    public static int screenWidth;

    static {
        DisplayMetrics metrics = GifApplication.getInstance().getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Rounded to the nearest pixel: 1.5 dp at density 3.0 gives 5 (4.5 rounded up).
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    public static int dpToPx(int dp) {
        // The int is widened, so both overloads round the same way: 3 dp at density 2.75 is 8.25,
        // which gives 8.
        return dpToPx((float) dp);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /**
     * The system's config_showNavigationBar decides where it is given; otherwise a device with
     * neither a menu nor a back key is taken to have an on-screen bar.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // getIdentifier gives 0 for a name that is not found, and the check below treats that as
        // absent.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // A missing dimen gives 0 instead of a Resources.NotFoundException.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
