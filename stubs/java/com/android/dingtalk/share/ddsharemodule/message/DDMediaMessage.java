/*
 * Stand-in for the DingTalk share SDK's
 * com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage (the SDK is not served from any
 * Maven repository): the message with the fields the app sets.
 */
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {

    /** The content of a message: an image or a web page. */
    public interface IMediaObject {
    }

    public IMediaObject mMediaObject;
    public String mTitle;
    public String mContent;
    /** The thumbnail's url. */
    public String mUrl;
}
