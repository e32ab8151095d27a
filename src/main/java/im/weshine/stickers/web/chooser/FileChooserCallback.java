/*
 * Lets the screen that owns a WebViewContainer answer a page's file input. The container hands
 * over the WebView's ValueCallback and reports the chooser as shown, so the screen must in the end
 * call onReceiveValue on it.
 */
package im.weshine.stickers.web.chooser;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * A page's file input asks for files; the screen picks them and hands the chosen Uris (or an empty
 * array when nothing was chosen) to the callback.
 */
public interface FileChooserCallback {

    void onShowFileChooser(ValueCallback<Uri[]> valueCallback);
}
