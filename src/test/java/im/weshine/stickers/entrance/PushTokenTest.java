/*
 * Checks that a push token saved in UserPrefs reaches the stub server when the main screen starts.
 * The token is sent first with an empty uid while logged out, then with the uid of a saved login.
 */
package im.weshine.stickers.entrance;

import im.weshine.stickers.start.Screen;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.weshine.stickers.bean.Login;
import im.weshine.stickers.prefs.UserPrefs;
import stubserver.StubServer;

/** The push token the Application kept (Umeng's register callback), posted by the main screen at start. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @After
    public void tearDown() {
        // Logging out after each test keeps the saved login from leaking into later tests.
        UserPrefs.logout();
    }

    @Test
    public void tokenIsPostedAtStartWithTheUidWhenLoggedIn() {
        UserPrefs.logout();
        // nanoTime makes the token unique, so StubServer.pushTokenUid finds only this test's
        // posts.
        String token = "push-" + System.nanoTime();
        UserPrefs.setPushToken(token);
        Screen.main();
        Screen.waitFor("the token", () -> StubServer.pushTokenUid(token) != null);
        // Posted while logged out, the token carries an empty uid.
        assertEquals("", StubServer.pushTokenUid(token));

        Login login = new Login();
        login.uid = "10001";
        login.token = "t";
        // expired is in seconds: now plus 3600, an hour ahead, so the saved login is still valid.
        login.expired = System.currentTimeMillis() / 1000 + 3600;
        UserPrefs.saveLogin(login);
        // A second main screen posts the same token again, now with the uid.
        Screen.main();
        Screen.waitFor("the token with the uid", () -> "10001".equals(StubServer.pushTokenUid(token)));
    }
}
