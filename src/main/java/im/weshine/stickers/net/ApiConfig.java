/*
 * Holds the default API base URL and an optional override server, set either in code or through a
 * system property, and rewrites absolute http(s) URLs so that their origin points at that server.
 */
package im.weshine.stickers.net;

public class ApiConfig {

    /** System property naming a server that every request goes to, e.g. http://127.0.0.1:8080. */
    public static final String SERVER_PROPERTY = "stickers.server";

    private static String server;

    public static String getBaseUrl() {
        return "https://mobile-api.example";
    }

    /** Points every request at this server (scheme://host:port); null goes back to the property. */
    public static void setServer(String url) {
        server = url;
    }

    /** The server set in code, else the system property; null or empty when none is set. */
    public static String getServer() {
        return server != null ? server : System.getProperty(SERVER_PROPERTY);
    }

    /**
     * The URL with its scheme, host and port replaced by the server's, path and query kept; the URL
     * unchanged when no server is set or it is not an http(s) URL.
     */
    public static String resolve(String url) {
        String target = getServer();
        if (target == null || target.isEmpty() || url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        int rest = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, url.indexOf("://") + 3);
            if (i >= 0 && i < rest) {
                rest = i;
            }
        }
        // A trailing slash on the server is dropped so that it is not doubled with the path's own
        // leading '/'.
        return (target.endsWith("/") ? target.substring(0, target.length() - 1) : target) + url.substring(rest);
    }
}
