/*
 * Builds the web view in the constructor and fixes all its wiring there: settings, both clients,
 * the touch listener and the layout. Every callback forwards to the one WebViewListener, which
 * must not be null. onReceivedError also swaps a failed main page for the bundled offline page.
 * The first URL gets the provider's extra parameters before it is posted.
 * onWindowVisibilityChanged is the container's only other link to the listener.
 */
package im.weshine.stickers.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import im.weshine.stickers.web.chooser.FileChooserCallback;

/**
 * Holds a {@link JsWebView}: sets its user agent and clients, hands the page events to the screen's
 * {@link WebViewListener} and loads the URL the screen gives (already built by
 * SignedUrlBuilder.buildUrl, so it carries the common params).
 * <p>
 * The bridge set-up and the first load run on the next turn of the main loop, once the screen has
 * taken the view from {@link #getWebView()} and finished its own settings.
 */
public class WebViewContainer extends FrameLayout {

    /**
     * Shown in place of a main page that failed to load; its retry button calls the bridge's refresh.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offnet1.html";

    private final JsWebView webView;
    private final WebViewListener listener;

    public WebViewContainer(Context context, String url, WebViewListener listener,
                            ClientInfoProvider clientInfo, boolean debuggable) {
        // Without a file chooser callback, file inputs get the WebChromeClient default.
        this(context, url, listener, clientInfo, debuggable, null);
    }

    public WebViewContainer(Context context, String url, final WebViewListener listener,
                            ClientInfoProvider clientInfo, boolean debuggable,
                            final FileChooserCallback fileChooserCallback) {
        super(context);
        this.listener = listener;
        if (debuggable) {
            // The setting is static: it turns on remote debugging for every WebView in the
            // process, and nothing here turns it off.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView = new JsWebView(context);
        WebSettings settings = webView.getSettings();
        // The two strings are joined with nothing between them, so getUserAgent must bring its own
        // leading space or separator.
        settings.setUserAgentString(settings.getUserAgentString() + clientInfo.getUserAgent());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.onPageFinished(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Reported as onPageLoaded: it fires when the new page's content is first drawn,
                // which can come before onPageFinished.
                listener.onPageLoaded(view, url);
            }

            /**
             * Called for main-page errors only (from API 23 by the default onReceivedError with a
             * request); errors of images and scripts leave the page as it is.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Without this guard, a failure of the offline page itself would load the offline
                // page again, round after round.
                if (OFFLINE_PAGE.equals(failingUrl)) {
                    return;
                }
                listener.onLoadFailed(view, failingUrl);
                // The listener hears of the failing URL first; the offline page then replaces it,
                // and its own start and finish events reach the listener too.
                view.loadUrl(OFFLINE_PAGE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                listener.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (fileChooserCallback == null) {
                    // The default answer, false, tells the WebView that no chooser is shown.
                    return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
                }
                fileChooserCallback.onShowFileChooser(filePathCallback);
                // True hands filePathCallback to the screen, which must answer it exactly once or
                // the page's file input stays waiting.
                return true;
            }
        });
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onTouch(webView, event);
                // Returning false leaves the event to the WebView, so scrolling and taps work as
                // usual; the listener only observes.
                return false;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        String extraParams = clientInfo.getExtraParams();
        // Example: "page?x=1" with extra "a=1" gives "page?x=1&a=1"; without a "?" the joiner is
        // "?" instead. Empty params or a null url leave the url as it is.
        final String pageUrl = TextUtils.isEmpty(extraParams) || url == null ? url
                : url + (url.contains("?") ? "&" : "?") + extraParams;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The bridge is given the same pageUrl that is loaded next, extra params included.
                listener.setupJsBridge(webView, pageUrl);
                webView.loadUrl(pageUrl);
            }
        });
    }

    public JsWebView getWebView() {
        return webView;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The window's visibility is passed on, not this view's own, so the listener hears when
        // the whole screen goes to the background or comes back.
        listener.onVisibilityChanged(visibility);
    }
}
