/*
 * Stand-in for the DingTalk share SDK's
 * com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage (the SDK is not served from any
 * Maven repository): a web page, with the field the app sets.
 */
package com.android.dingtalk.share.ddsharemodule.message;

public class DDWebpageMessage implements DDMediaMessage.IMediaObject {
    public String mUrl;
}
