/*
 * Stand-in for the QQ Connect Android SDK's com.tencent.tauth.Tencent (the SDK is not served from
 * any Maven repository). Only the members the app calls, under their real names.
 *
 * It does what the SDK does on a device: log-in and share requests go to the QQ app
 * (com.tencent.mobileqq) as an activity started for a result, and QQ's answer comes back to the
 * caller's onActivityResult, which hands it to onActivityResultData. With QQ absent the requests
 * are answered with an error, as the SDK answers them; nothing here logs anyone in by itself.
 *
 * The answer QQ sends back is an Intent with the SDK's extras: "key_error_code" (int, 0 = success),
 * "key_error_msg", "key_error_detail", and "key_response" (the JSON of the result, for a log-in
 * {"openid", "access_token", "expires_in", ...}); RESULT_CANCELED means the user cancelled.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** The SDK's Constants.REQUEST_LOGIN, REQUEST_QQ_SHARE and REQUEST_QZONE_SHARE. */
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_QQ_SHARE = 10103;
    private static final int REQUEST_QZONE_SHARE = 10104;

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_AGENT_ACTIVITY = "com.tencent.open.agent.AgentActivity";
    /** The SDK's Constants.ERROR_UNKNOWN. */
    private static final int ERROR_UNKNOWN = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        // Builds a new object on every call and ignores the context, unlike the QQ SDK, which
        // keeps one instance for the app id.
        return new Tencent(appId);
    }

    /** True when QQ is installed, so that a log-in can go through it. */
    public boolean isSupportSSOLogin(Activity activity) {
        return isQqInstalled(activity);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!isQqInstalled(activity)) {
            listener.onError(new UiError(ERROR_UNKNOWN, "QQ is not installed", null));
            return -1;
        }
        activity.startActivityForResult(buildRequest("action_login", loginParams(scope)), REQUEST_LOGIN);
        return 0;
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        if (fragment.getActivity() == null || !isQqInstalled(fragment.getActivity())) {
            listener.onError(new UiError(ERROR_UNKNOWN, "QQ is not installed", null));
            return -1;
        }
        fragment.startActivityForResult(buildRequest("action_login", loginParams(scope)), REQUEST_LOGIN);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "action_share_qq", params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "action_share_qzone", params, listener, REQUEST_QZONE_SHARE);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "action_publish_qzone", params, listener, REQUEST_QZONE_SHARE);
    }

    /**
     * Hands QQ's answer to a log-in or share request to the listener. Returns false when the
     * request code is not one of QQ's or there is no listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE
                && requestCode != REQUEST_QZONE_SHARE)) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(ERROR_UNKNOWN, "onActivityResult intent data is null.", null));
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        try {
            listener.onComplete(response == null ? new JSONObject() : new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "response is not JSON", response));
        }
        return true;
    }

    private void share(Activity activity, String action, Bundle params, IUiListener listener, int requestCode) {
        if (!isQqInstalled(activity)) {
            listener.onError(new UiError(ERROR_UNKNOWN, "QQ is not installed", null));
            return;
        }
        Bundle request = new Bundle(params);
        request.putString("appId", appId);
        activity.startActivityForResult(buildRequest(action, request), requestCode);
    }

    private Bundle loginParams(String scope) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        params.putString("client_id", appId);
        params.putString("pf", "openmobile_android");
        return params;
    }

    private Intent buildRequest(String action, Bundle params) {
        Intent intent = new Intent();
        intent.setClassName(QQ_PACKAGE, QQ_AGENT_ACTIVITY);
        intent.putExtra("key_action", action);
        intent.putExtra("key_params", params);
        return intent;
    }

    private static boolean isQqInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
