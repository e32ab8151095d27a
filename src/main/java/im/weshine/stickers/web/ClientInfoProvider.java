package im.weshine.stickers.web;

/**
 * What the app tells the pages about the client.
 */
public interface ClientInfoProvider {

    /**
     * Appended to the WebView's own user agent.
     */
    String getUserAgent();

    /**
     * Query parameters ("a=1&b=2") appended to the first URL loaded, or null for none.
     */
    String getExtraParams();
}
