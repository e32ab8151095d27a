/*
 * Callbacks that a WebViewContainer makes from its WebViewClient, its WebChromeClient, its touch
 * listener and its window-visibility hook. setupJsBridge is posted to the main looper and the
 * others come from the view's own callbacks, so every call arrives on the main thread.
 */
package im.weshine.stickers.web;

import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The page events a {@link WebViewContainer} hands to its screen.
 */
public interface WebViewListener {

    /**
     * Called once, before the first URL is loaded: the screen adds its JsBridge to the view here.
     */
    void setupJsBridge(WebView view, String url);

    /**
     * Fires for every page, the offline page included.
     */
    void onPageStarted(WebView view, String url);

    /**
     * Also fires for the offline page shown after a failure.
     */
    void onPageFinished(WebView view, String url);

    /**
     * The page's content is drawn (WebViewClient.onPageCommitVisible).
     */
    void onPageLoaded(WebView view, String url);

    /**
     * The main page could not be loaded; url is the one that failed. The container shows the
     * offline page (title "error") in its place, whose retry calls the bridge's refresh.
     */
    void onLoadFailed(WebView view, String url);

    /**
     * The document title, as passed to WebChromeClient.onReceivedTitle.
     */
    void onReceivedTitle(WebView view, String title);

    /**
     * Each touch on the page comes here before the WebView handles it; the listener cannot consume
     * it.
     */
    void onTouch(WebView view, MotionEvent event);

    /**
     * The window holding the page was shown or hidden (View.VISIBLE, View.INVISIBLE, View.GONE).
     */
    void onVisibilityChanged(int visibility);
}
