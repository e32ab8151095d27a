/*
 * Answers 0 or 1 from the access token stored in UserPrefs, where any non-empty token counts as
 * logged in.
 */
package im.weshine.stickers.util;

import android.text.TextUtils;

import im.weshine.stickers.prefs.UserPrefs;

/**
 * The user's log-in state, read from UserPrefs.
 */
public class UserManager {

    /**
     * 0 when nobody is logged in (no token, or it has expired), 1 when logged in.
     */
    public static int getLoginState() {
        return TextUtils.isEmpty(UserPrefs.getAccessToken()) ? 0 : 1;
    }
}
