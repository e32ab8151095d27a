/*
 * A plain WebView subclass with only the one-argument constructor, so it can be made in code but
 * not inflated from a layout file.
 */
package im.weshine.stickers.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView the pages run in; {@link WebViewContainer} creates and sets it up, and the screens
 * add their JsBridge to it as "JSInterface".
 */
public class JsWebView extends WebView {

    public JsWebView(Context context) {
        super(context);
    }
}
