/*
 * Base activity for the app's screens, and it does four jobs. It colours the status bar: on
 * Lollipop and later through the window, and on KitKat without fullscreen through a strip that
 * setContentView places above the layout. For every class except MainActivity it closes the screen
 * on a fling from the left edge. It keeps a loading dialog whose show and hide calls are counted,
 * and the dialog survives pause and resume. It forwards connectivity changes to onNetworkChanged.
 * Call setStatusBarColor after super.onCreate, because the icon mode it checks is chosen there.
 */
package im.weshine.stickers.ui.activity;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.dialog.LoadingDialog;
import im.weshine.stickers.ui.network.ConnectivityReceiver;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ScreenUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * Null only for MainActivity. When set, both touch overrides hand events to it.
     */
    private GestureDetector gestureDetector;
    /**
     * Created on the first onResume and reused after that. It is registered on every resume and
     * unregistered on every pause.
     */
    private ConnectivityReceiver networkReceiver;
    /**
     * Created lazily by showProgress with the cancelable flag of that moment. onDestroy cancels it
     * and clears it to null.
     */
    private LoadingDialog progressDialog;
    /**
     * Counts showProgress calls not yet matched by hideProgress. The dialog is shown when the
     * count leaves 0 and dismissed when it drops below 1.
     */
    private int progressRequestCount = 0;
    /**
     * Set only on the KitKat, non-fullscreen path of setContentView, and null everywhere else,
     * which setStatusBarColor checks before using it.
     */
    private FrameLayout statusBarContainer;
    /**
     * Starts true, so showProgress does nothing until a subclass calls setProgressDisabled(false).
     */
    private boolean progressDisabled = true;
    private boolean progressCancelable = true;
    /**
     * A colour resource id, not a colour value. -1 means no colour has been chosen yet.
     */
    private int statusBarColor = -1;
    private boolean darkStatusBarIcons = false;

    /**
     * Returns a resource id. It falls back to colorPrimary while nothing has been set.
     */
    public int getStatusBarColor() {
        if (statusBarColor == -1) {
            return R.color.colorPrimary;
        }
        return statusBarColor;
    }

    public void setStatusBarColor(int colorId) {
        statusBarColor = colorId;
        // Before M, unless onCreate managed to switch the status bar to dark icons, white would
        // leave light icons unreadable, so white becomes background_dark. This relies on
        // darkStatusBarIcons, which is set in onCreate, so call this after super.onCreate.
        if(!darkStatusBarIcons && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if (statusBarColor == android.R.color.white){
                statusBarColor = android.R.color.background_dark;
            }
        }
        // The id is stored even when neither branch applies, so a colour set before setContentView
        // is picked up there on KitKat.
        int flags = getWindow().getAttributes().flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(statusBarColor));
        } else if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && statusBarContainer != null) {
            statusBarContainer.setBackgroundColor(getResources().getColor(statusBarColor));
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload is overridden. A View passed to setContentView skips the wrapper,
        // so those screens get no status bar strip.
        int flags = getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            View root = View.inflate(this, R.layout.activity_base, null);
            statusBarContainer = root.findViewById(R.id.status_bar_container);

            // Applies a colour chosen before the layout existed. Otherwise the strip keeps
            // whatever background activity_base gives it.
            if (statusBarColor != -1) {
                statusBarContainer.setBackgroundColor(getResources().getColor(statusBarColor));
            }

            ViewStub viewStub = root.findViewById(R.id.view_stub);
            viewStub.setLayoutResource(layoutResID);
            viewStub.inflate();
            // The strip's height is the system status bar height, so the inflated content begins
            // just below it.
            LinearLayout.LayoutParams statusBarParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getStatusBarHeight(this));
            statusBarContainer.setLayoutParams(statusBarParams);
            super.setContentView(root);
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // statusBarColor is read as it stands here, which is -1 unless it was set before
        // super.onCreate. The device helpers' return value goes into darkStatusBarIcons, which
        // setStatusBarColor reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (statusBarColor != R.color.gray_222222 && statusBarColor != android.R.color.black) {
                if (DeviceUtils.isMiui()) {
                    darkStatusBarIcons = DeviceUtils.setMiuiDarkStatusBar(getWindow(), true);
                } else if (DeviceUtils.isFlyme()) {
                    darkStatusBarIcons = DeviceUtils.setMeizuDarkStatusBar(this, true);
                }
            }
        }
        // The exact class name is compared, so only MainActivity itself goes without the
        // swipe-to-close detector.
        if (!getClass().getName().equals(MainActivity.class.getName())) {
            // Only onFling acts. Every other callback declines the event.
            gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 != null && e2 != null) {
                        // For example, if 10dp is 30px, a fling from x=12 to x=300 that moves 40px
                        // vertically gives an offset of 288, which is more than 40, so the screen
                        // closes. A leftward fling has a negative offset and never closes it.
                        float offset = e2.getX() - e1.getX();
                        float yDistanceAbs = Math.abs(e2.getY() - e1.getY());
                        // Closes on a fling that starts within 10dp of the left edge and travels
                        // further right than vertically.
                        if (e1.getX() < ScreenUtils.dpToPx(10.0F) && yDistanceAbs < offset) {
                            finish();
                            overridePendingTransition(R.anim.activity_none, R.anim.activity_out);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        PushAgent.getInstance(getApplicationContext()).onAppStart();
    }

    /**
     * Empty by default for subclasses to override. It runs before AppConfig.networkStatus is
     * updated, so inside it AppConfig still holds the previous type.
     */
    protected void onNetworkChanged(int networkType) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector exists it takes every touch the views left unhandled, and
        // super.onTouchEvent is not called.
        return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        // Any event that lands within 10dp of the left edge goes only to the detector and is
        // reported as handled, so views under that strip never receive it.
        if (gestureDetector != null && ev.getX() < ScreenUtils.dpToPx(10.0F)) {
            gestureDetector.onTouchEvent(ev);
            result = true;
        } else {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    public void setProgressDisabled(boolean disabled) {
        progressDisabled = disabled;
    }

    /**
     * Also updates a dialog that already exists. A dialog created later reads progressCancelable
     * when it is built.
     */
    public void setProgressCancelable(boolean cancelable) {
        progressCancelable = cancelable;
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    public void showProgress() {
        if (progressDisabled) {
            return;
        }
        if (progressDialog == null) {
            // A fullscreen window gets a fullscreen dialog style, so showing the dialog does not
            // bring the status bar back.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                progressDialog = new LoadingDialog(this, R.style.TranslucentNoTitleBarNoAnimFullscreen);
            } else {
                progressDialog = new LoadingDialog(this);
            }
            progressDialog.setCancelable(progressCancelable);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, by back, resets the count so later show/hide pairs start from
                    // zero. The dismiss in onPause keeps it for onResume.
                    progressRequestCount = 0;
                }
            });
        }

        // Post-increment: three nested calls raise the count to 3 but show the dialog only once.
        // If show() throws, the count has still been raised.
        if (progressRequestCount++ == 0) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideProgress() {
        // A dialog that is absent or hidden resets the count. If this runs while paused, the
        // dialog that onPause dismissed is not shown again on resume.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressRequestCount = 0;
            return;
        }
        // With a count of 2, the first call leaves 1 and the dialog stays up. The second call
        // leaves 0 and dismisses it.
        if (--progressRequestCount < 1) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        //页面不可见时隐藏进度框，onResume 时再显示
        if (progressRequestCount > 0) {
            try {
                progressDialog.dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        MobclickAgent.onPause(this);
        if (networkReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not currently registered, so that
                // case is caught.
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, matching the unregister in onPause.
        registerNetworkReceiver();
        MobclickAgent.onResume(this);
        // Shows again a dialog that onPause dismissed while requests were still outstanding.
        if (progressRequestCount > 0) {
            try {
                progressDialog.show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            try {
                // cancel() fires the cancel listener, which resets the count to 0.
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new ConnectivityReceiver();
            networkReceiver.setListener(new ConnectivityReceiver.NetworkChangeListener() {
                @Override
                public void onNetworkChanged(int networkType) {
                    BaseActivity.this.onNetworkChanged(networkType);
                    AppConfig.networkStatus = networkType;
                }
            });
        }
        // A new filter is built on each call, while the receiver and its listener are created
        // once.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }
}
