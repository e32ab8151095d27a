/*
 * Stand-in for the DingTalk share SDK's
 * com.android.dingtalk.share.ddsharemodule.message.DDImageMessage (the SDK is not served from any
 * Maven repository): an image, with the field the app sets.
 */
package com.android.dingtalk.share.ddsharemodule.message;

public class DDImageMessage implements DDMediaMessage.IMediaObject {
    public String mImageUrl;
}
