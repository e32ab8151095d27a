package im.weshine.stickers.network;

/**
 * Addresses the search screen calls: the web pages it opens and the API endpoints it asks.
 * Requests go through HttpRequest, so ApiConfig's setting points them at another server.
 */
public class ApiUrls {
    /** Host of the app's web pages. */
    public static final String webUrlPrefix = "https://m.app.example";
    /** Search suggestions for the typed text (param kw). */
    public static final String suggestUrl = "https://api.example/v3.0/sugg";
    /** Web page of search results; the keyword is appended. */
    public static final String searchResultUrl = webUrlPrefix + "/search?q=";
    /** Hot search words (params limit, offset). */
    public static final String hotWordsUrl = "https://api.example/v3.0/hotwords";
    /** Web page listing the emoji packages. */
    public static final String emojiMallUrl = webUrlPrefix + "/package";
}
