/*
 * Checks ApiConfig.resolve under setServer. With a server set, the scheme, host and port of http
 * and https URLs are replaced by the server's, while path, query and fragment stay; the server's
 * trailing slash is not doubled, and file URLs pass through unchanged. With an empty server,
 * nothing changes. setServer is static, so tearDown resets it with null after every test.
 */
package im.weshine.stickers.net;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The one setting that points the app's hosts (API, downloads, STS, OSS) at another server. */
public class ApiConfigTest {

    @After
    public void tearDown() {
        ApiConfig.setServer(null);
    }

    @Test
    public void aSetServerTakesTheHostAndKeepsPathAndQuery() {
        ApiConfig.setServer("http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9/v3.0/sugg?kw=a/b:c#x", ApiConfig.resolve("https://api.example:8443/v3.0/sugg?kw=a/b:c#x"));
        assertEquals("http://127.0.0.1:9/sts", ApiConfig.resolve("https://203.0.113.10:9977/sts"));
        assertEquals("http://127.0.0.1:9/", ApiConfig.resolve("https://oss-cn-beijing.aliyuncs.com/"));
        assertEquals("file:///sdcard/a.gif", ApiConfig.resolve("file:///sdcard/a.gif"));
    }

    @Test
    public void unsetTheAppsOwnHostsStay() {
        ApiConfig.setServer("");
        assertEquals("https://203.0.113.10:9977/sts", ApiConfig.resolve("https://203.0.113.10:9977/sts"));
        assertEquals("https://api.example/v3.0/update", ApiConfig.resolve("https://api.example/v3.0/update"));
    }
}
