/*
 * Stand-in for the DingTalk share SDK's com.android.dingtalk.share.ddsharemodule.IDDShareApi (the
 * SDK is not served from any Maven repository): the members the app calls, under their real names.
 */
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public interface IDDShareApi {

    boolean isDDAppInstalled();

    boolean isDDSupportAPI();

    /** False when the request could not be handed to DingTalk. */
    boolean sendReq(BaseReq req);
}
