package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.app.h;
import android.support.v4.app.l;
import android.view.KeyEvent;

import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.DeviceUtils;

/**
 * Dialog fragment that colours the status bar for MIUI, Flyme and BaseActivity owners, and guards
 * its own show and dismiss with the shown flag.
 */
public class BaseDialogFragment extends g {

    /**
     * Set before the fragment is added and cleared only in e(), so repeated a() calls add it once.
     */
    private boolean shown = false;

    @Override
    public Dialog d(Bundle savedInstanceState) {

        Dialog dialog = super.d(savedInstanceState);

        // The MIUI call is made only above API 20.
        if (DeviceUtils.isMiui() && Build.VERSION.SDK_INT > 20) {
            DeviceUtils.setMiuiDarkStatusBar(dialog.getWindow(), true);
        } else if (DeviceUtils.isFlyme()) {
            DeviceUtils.setMeizuDarkStatusBar(q(), true);
        }

        final h activity = q();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back calls e() when i() is true. Returning false still lets the dialog handle
                // the key itself.
                if (i() && keyCode == KeyEvent.KEYCODE_BACK) {
                    e();
                }
                return false;
            }
        });

        if (activity != null) {
            dialog.setOwnerActivity(activity);
            if (activity instanceof BaseActivity) {
                if (dialog.getWindow() != null && Build.VERSION.SDK_INT > 20) {
                    // Uses the owning BaseActivity's colour resource, on API 21 and up only.
                    dialog.getWindow().setStatusBarColor(r().getColor(((BaseActivity) activity).getStatusBarColorRes()));
                }
            }
        }



        return dialog;
    }

    public static boolean isOwnerAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    @Override
    public void a(l manager, String tag) {

        //已经显示
        if (shown) {
            return;
        }

        // Proceeds only with no dialog yet, or with a hidden dialog whose owner is alive.
        if (g() == null
                || (!g().isShowing() && isOwnerAlive(g().getOwnerActivity()))) {

            shown = true;
            manager.a()
                    .a(this, tag)
                    .d();
        }

    }

    /**
     * Does nothing unless shown is set and the owner is alive. shown is reset only when w() is
     * true; otherwise it stays set and later a() calls return early.
     */
    @Override
    public void e() {
        if (!shown) {
            return;
        }

        if (g() == null
                || !isOwnerAlive(g().getOwnerActivity())) {
            return;
        }
        if (w()) {
            shown = false;
            super.f();
        }
    }

}
