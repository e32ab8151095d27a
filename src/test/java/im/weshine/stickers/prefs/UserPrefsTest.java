/*
 * Tests UserPrefs as stored state. A Login saved through logIn decides the token that
 * getAccessToken returns and that SignedUrlBuilder adds to request URLs. logout clears the user's
 * fields but keeps the push token. A splash ad parsed by Gson is wrapped in AdInfoL, saved, read
 * back and cleared.
 */
package im.weshine.stickers.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;

import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.bean.AdsInfo;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.UserInfo;
import im.weshine.stickers.net.SignedUrlBuilder;

/** The user's log-in kept in prefs, and the splash-ad record. */
@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    /**
     * Saves a Login the way a sign-in would, so later UserPrefs reads see it; expiredSeconds is an
     * absolute deadline in epoch seconds.
     */
    private static void logIn(String uid, String token, long expiredSeconds) {
        Login login = new Login();
        login.uid = uid;
        login.token = token;
        login.expired = expiredSeconds;
        UserPrefs.saveLogin(login);
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into epoch millis in the JVM's default zone. The space becomes
     * 'T' so LocalDateTime.parse accepts the ISO form, e.g. "2024-01-01 00:00:00" becomes local
     * midnight of that day.
     */
    private static long epochMillis(String localDateTime) {
        return LocalDateTime.parse(localDateTime.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void theTokenHoldsUntilItsExpiryInEpochSeconds() {
        // now + 3600 is an hour ahead and now - 60 a minute past, one deadline on each side.
        long now = System.currentTimeMillis() / 1000;
        logIn("10001", "t-valid", now + 3600);
        assertEquals("t-valid", UserPrefs.getAccessToken());
        assertTrue(new SignedUrlBuilder("https://api.example/v3.0/account/profile").addAuthParams().buildSignedUrl()
                .contains("token=t-valid&uid=10001"));

        // expired is a deadline in seconds: a passed one leaves requests without the user's token.
        logIn("10001", "t-old", now - 60);
        // The second login replaces the first, and because its deadline has passed, null comes
        // back rather than the old token.
        assertNull(UserPrefs.getAccessToken());
        assertFalse(new SignedUrlBuilder("https://api.example/v3.0/account/profile").addAuthParams().buildSignedUrl()
                .contains("token="));
    }

    @Test
    public void logoutForgetsTheUserButNotTheDevice() {
        // Set before logging in, so the last assertion shows that logout keeps this value.
        UserPrefs.setPushToken("push-1");
        logIn("10002", "t-2", System.currentTimeMillis() / 1000 + 3600);
        UserInfo info = new UserInfo();
        info.uid = "10002";
        info.nickname = "小闪";
        info.gender = 1;
        info.reg_time = 1700000000;
        UserPrefs.saveUserInfo(info);

        UserPrefs.logout();

        assertNull(UserPrefs.getAccessToken());
        assertNull(UserPrefs.getUserId());
        assertNull(UserPrefs.getNickname());
        // Cleared fields fall back to 0 for gender and -1 for registration time, not the saved 1
        // and 1700000000.
        assertEquals(0, UserPrefs.getGender());
        assertEquals(-1, UserPrefs.getRegisterTime());
        assertEquals("push-1", UserPrefs.getPushToken());
    }

    @Test
    public void theSplashAdIsKeptWithItsDatesAsEpochMillis() {
        AdsInfo ad = new Gson().fromJson("{\"id\":\"ad1\",\"name\":\"新表情上线\",\"url\":\"https://m.example/p?id=1\","
                + "\"openType\":1,\"lastmodify\":1700000000,\"startDateTime\":\"2024-01-01 00:00:00\","
                + "\"endDateTime\":\"2099-12-31 23:59:59\",\"imgurl\":{\"1280_720\":\"https://img.example/a.png\"}}", AdsInfo.class);
        // The local image path is not in the JSON; it is set here and must survive the round trip.
        ad.image = "/cache/ads/1/ad1";
        UserPrefs.saveAdInfo(new AdInfoL(ad));
        // Saving null after a real record leaves that record stored, as the reads below show.
        UserPrefs.saveAdInfo(null);

        AdInfoL kept = UserPrefs.getAdInfo();
        assertEquals("ad1", kept.getId());
        assertEquals("新表情上线", kept.getName());
        assertEquals("https://m.example/p?id=1", kept.getUrl());
        assertEquals("/cache/ads/1/ad1", kept.getImage());
        assertEquals(1, kept.getOpenType());
        assertEquals(1700000000L, kept.getLastModify());
        assertEquals(epochMillis("2024-01-01 00:00:00"), kept.getStartDateTime());
        assertEquals(epochMillis("2099-12-31 23:59:59"), kept.getEndDateTime());

        UserPrefs.clearAdInfo();
        // After clearing, getAdInfo still returns an object, with null id, -1 open type and 0 end
        // date.
        AdInfoL none = UserPrefs.getAdInfo();
        assertNull(none.getId());
        assertEquals(-1, none.getOpenType());
        assertEquals(0, none.getEndDateTime());
    }

    @Test
    public void anUnreadableAdDateCountsAsZero() {
        AdsInfo ad = new AdsInfo();
        ad.id = "ad2";
        // A slash-separated date does not parse and counts as 0; the end date, never set, is 0 as
        // well.
        ad.startDateTime = "2024/01/01";
        AdInfoL record = new AdInfoL(ad);
        assertEquals(0, record.getStartDateTime());
        assertEquals(0, record.getEndDateTime());
    }
}
