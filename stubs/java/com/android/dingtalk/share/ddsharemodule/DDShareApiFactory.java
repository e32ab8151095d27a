/*
 * Stand-in for the DingTalk share SDK's com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
 * (the SDK is not served from any Maven repository). Only the member the app calls, under its real
 * name. The handle it returns answers as the SDK does with DingTalk absent: not installed, not
 * supported, and requests are not sent.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public class DDShareApiFactory {

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        // Always answers that DingTalk is absent and sends nothing, unlike the real SDK, which
        // checks the device.
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                return false;
            }

            @Override
            public boolean isDDSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
