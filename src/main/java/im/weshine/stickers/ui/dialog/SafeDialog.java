/*
 * Dialog that binds to the Activity found behind its context and lets show, dismiss and cancel act
 * only while that Activity is not finishing; dismiss also swallows any exception from the window.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * description: 全局性的安全dialog,避免因为activity被finish而出现crash
 */
public class SafeDialog extends Dialog {
    protected SafeDialog(Context context, int themeResId) {
        super(context, themeResId);

        // A context with no Activity behind it leaves the owner unset, so show, dismiss and cancel
        // then do nothing.
        attachOwnerActivity(context);
    }

    @Override
    public void dismiss() {
        if (isActivityAlive(getOwnerActivity())) {
            try {
                super.dismiss();
            }catch (Exception e){
                // the window may already be detached
            }

        }
    }

    @Override
    public void cancel() {
        if (isActivityAlive(getOwnerActivity())) {
            super.cancel();
        }
    }


    @Override
    public void show() {
        if (isActivityAlive(getOwnerActivity())) {
            super.show();
        }
    }

    private void attachOwnerActivity(Context context) {
        Activity activity = findActivity(context);
        if (null != activity) {
            setOwnerActivity(activity);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }


    public static Activity findActivity(Context context) {
        Activity activity = null;
        // Unwraps ContextWrapper base contexts until an Activity turns up; any other context, or
        // null, ends the walk with null.
        while (null == activity && context != null) {
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                context = null;
            }
        }
        return activity;
    }
}
