/*
 * Screen whose only content is an empty TextView and whose only job is to get storage write
 * permission through SdPermissionHelper. On a grant it resets the cache dirs, calls getWeshineUuid
 * and returns RESULT_OK; on either denial it shows a toast and returns the RESULT_CANCELED set in
 * onCreate. Every callback the helper calls finishes the screen.
 */
package im.weshine.stickers.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ToastUtils;
import permissions.dispatcher.PermissionRequest;

public class SDPermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(android.R.color.white);
        TextView view = new TextView(this);
        // The View overload skips BaseActivity's KitKat wrapper, so on KitKat the white chosen
        // above is only stored and never drawn.
        setContentView(view);
        setResult(RESULT_CANCELED);
        SdPermissionHelper.requestStoragePermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdPermissionHelper.onRequestPermissionResult(this, requestCode, grantResults);
    }

    void onStorageDenied() {
        ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法完成");
        finish();
    }

    void onStorageDeniedNotice() {
        ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法正常工作");
        finish();
    }

    void onStorageGranted() {
        AppConfig.resetCacheDirs();
        DeviceUtils.getWeshineUuid();
        setResult(RESULT_OK);
        finish();
    }

    void runPermissionRetry(PermissionRequest callback) {
        callback.proceed();
    }
}
