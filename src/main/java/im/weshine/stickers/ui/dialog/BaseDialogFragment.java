package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.DeviceUtils;

/**
 * Dialog fragment that asks MIUI and Flyme for dark status bar icons, takes the status bar colour
 * of a BaseActivity owner, and guards its own show and dismiss with the shown flag.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Set before the fragment is added and cleared in dismiss() and onDismiss(), so repeated show() calls add it once.
     */
    private boolean shown = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The MIUI call is made only above API 20.
        if (DeviceUtils.isMiui() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            DeviceUtils.setMiuiDarkStatusBar(dialog.getWindow(), true);
        } else if (DeviceUtils.isFlyme()) {
            DeviceUtils.setMeizuDarkStatusBar(getActivity(), true);
        }

        final FragmentActivity activity = getActivity();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back calls dismiss() when isCancelable() is true. Returning false still lets the dialog handle
                // the key itself.
                if (isCancelable() && keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

        if (activity != null) {
            dialog.setOwnerActivity(activity);
            if (activity instanceof BaseActivity) {
                if (dialog.getWindow() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    // Uses the owning BaseActivity's colour resource, on API 21 and up only.
                    dialog.getWindow().setStatusBarColor(getResources().getColor(((BaseActivity) activity).getStatusBarColor()));
                }
            }
        }



        return dialog;
    }

    public static boolean isOwnerAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        //已经显示
        if (shown) {
            return;
        }

        // Proceeds only with no dialog yet, or with a hidden dialog whose owner is alive.
        if (getDialog() == null
                || (!getDialog().isShowing() && isOwnerAlive(getDialog().getOwnerActivity()))) {

            shown = true;
            manager.beginTransaction()
                    .add(this, tag)
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Does nothing unless shown is set and the owner is alive. shown is reset here only when
     * isAdded() is true; otherwise it stays set until the dialog is dismissed (onDismiss).
     */
    @Override
    public void dismiss() {
        if (!shown) {
            return;
        }

        if (getDialog() == null
                || !isOwnerAlive(getDialog().getOwnerActivity())) {
            return;
        }
        if (isAdded()) {
            shown = false;
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, also by back or an outside tap, lets the next show() add it again.
        shown = false;
        super.onDismiss(dialog);
    }

}
