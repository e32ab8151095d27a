/*
 * Stand-in for the DingTalk share SDK's com.android.dingtalk.share.ddsharemodule.message.BaseReq
 * (the SDK is not served from any Maven repository): the type IDDShareApi.sendReq takes.
 */
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
}
