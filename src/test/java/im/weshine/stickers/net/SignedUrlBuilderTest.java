/*
 * Recomputes the expected sign independently and compares it with the whole URLs SignedUrlBuilder
 * produces. buildSignedUrl merges any query already on the URL with the added parameters, joins
 * them as key=value with & in key order, then appends the sign. buildUrl appends the common
 * parameters, plus token and uid on the app's own hosts, without a sign. tearDown logs out because
 * one test stores a login in UserPrefs.
 */
package im.weshine.stickers.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import im.weshine.stickers.bean.Login;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.AppConfig;

/** The signed URL every API call sends: parameters in key order, then the sign over them. */
@RunWith(RobolectricTestRunner.class)
public class SignedUrlBuilderTest {

    /** Lower-case hex md5, 32 digits (leading zeros kept). */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as positive, and %032x pads to 32 digits, so a digest starting
        // with byte 0x0a keeps its leading 0.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** sign = upper-case md5("SALT#" + md5(parameters) + "#SECRET"). */
    private static String sign(String parameters) throws Exception {
        return md5("SIGN_SALT_PLACEHOLDER#" + md5(parameters) + "#SIGN_SECRET_PLACEHOLDER").toUpperCase();
    }

    @After
    public void tearDown() {
        // UserPrefs is shared state, so logging out keeps a stored login from reaching other
        // tests.
        UserPrefs.logout();
    }

    @Test
    public void parametersAreSortedByKeyAndSigned() throws Exception {
        String url = new SignedUrlBuilder("https://api.example/v3.0/hotwords")
                .addParam("timestamp", "1700000000000").addParam("offset", "2").addParam("limit", "3")
                .addParam("Zone", "x").addParam("kw", "cat").addParam("", "dropped").buildSignedUrl();

        // Sorting is by character code, so upper-case Zone precedes kw; the pair with the empty
        // key is dropped entirely.
        String parameters = "Zone=x&kw=cat&limit=3&offset=2&timestamp=1700000000000";
        assertEquals("https://api.example/v3.0/hotwords?" + parameters + "&sign=" + sign(parameters), url);
    }

    @Test
    public void aQueryInTheUrlIsKeptOnceAndSignedWithTheParameters() throws Exception {
        String url = new SignedUrlBuilder("https://api.example/v3.0/sugg?kw=cat")
                .addParam("timestamp", "1700000000000").addParam("limit", "3").buildSignedUrl();

        // The kw already in the URL is merged and sorted with the added pairs and appears only
        // once.
        String parameters = "kw=cat&limit=3&timestamp=1700000000000";
        assertEquals("https://api.example/v3.0/sugg?" + parameters + "&sign=" + sign(parameters), url);
    }

    @Test
    public void onlyTheAppsOwnHostGetsTheUsersTokenAndUid() {
        Login login = new Login();
        login.uid = "10001";
        login.token = "t-valid";
        login.expired = System.currentTimeMillis() / 1000 + 3600;
        UserPrefs.saveLogin(login);

        // Both ApiConfig's base URL and the m.stickerapp.example host should end with the user's
        // token and uid.
        assertTrue(new SignedUrlBuilder(ApiConfig.getBaseUrl() + "/gif/2").buildUrl().endsWith("&token=t-valid&uid=10001"));
        assertTrue(new SignedUrlBuilder("https://m.stickerapp.example/favor/list").buildUrl().endsWith("&token=t-valid&uid=10001"));
        String elsewhere = new SignedUrlBuilder("https://elsewhere.example/page?a=1").buildUrl();
        // Another host keeps its own query and gets the common parameters, but none of the login.
        assertTrue(elsewhere, elsewhere.startsWith("https://elsewhere.example/page?a=1&" + AppConfig.getCommonParams()));
        assertFalse(elsewhere, elsewhere.contains("t-valid") || elsewhere.contains("uid="));
    }

    @Test
    public void withoutATimestampTheDeviceParametersAreAddedAndSignedToo() throws Exception {
        // No timestamp is given, so the builder adds its own along with the device parameters;
        // since the values vary, the test checks structure, not a literal URL.
        String url = new SignedUrlBuilder("https://api.example/v3.0/sugg").addParam("kw", "cat").buildSignedUrl();

        String query = url.substring(url.indexOf('?') + 1);
        String parameters = query.substring(0, query.indexOf("&sign="));
        // Adding 6 skips the characters of "&sign=" to reach the sign value.
        assertEquals(sign(parameters), query.substring(query.indexOf("&sign=") + 6));
        List<String> keys = new ArrayList<>();
        for (String pair : parameters.split("&")) {
            keys.add(pair.substring(0, pair.indexOf('=')));
        }
        List<String> sorted = new ArrayList<>(keys);
        Collections.sort(sorted);
        // The keys must already be in the same order a plain String sort gives.
        assertEquals(sorted, keys);
        assertTrue(keys.containsAll(Arrays.asList("c", "h", "kw", "s", "sv", "timestamp", "v", "vc")));
        // The trailing & keeps each value from matching just a prefix of a longer value.
        assertTrue(parameters.contains("&s=android&") && parameters.contains("c=" + AppConfig.channel + "&"));
    }
}
