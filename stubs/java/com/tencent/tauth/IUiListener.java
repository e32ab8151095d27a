/*
 * Stand-in for the QQ Connect Android SDK's com.tencent.tauth.IUiListener (the SDK is not served
 * from any Maven repository). Same members as the real interface: the answer of a QQ log-in or
 * share, delivered through Tencent.onActivityResultData.
 */
package com.tencent.tauth;

public interface IUiListener {

    /** A log-in or share succeeded; for a log-in, a JSONObject with openid, access_token, expires_in. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
