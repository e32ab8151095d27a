/*
 * Keeps the signed-in user's profile, login token, push token, search history, cached ad record,
 * app version code and device uuid in one private SharedPreferences file, behind static getters
 * and setters. All writes go through one shared Editor. The single-value setters call apply, which
 * writes to disk in the background, while the batch methods stage several keys and call commit,
 * which writes before returning. saveLogin and saveUserInfo fill the account keys, getAccessToken
 * gates the token on its stored expiry, and logout clears the account keys and unregisters the
 * user from push and statistics.
 */
package im.weshine.stickers.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.stat.StatConfig;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户相关信息
 */
public class UserPrefs {

    private final static GifApplication app = GifApplication.getInstance();

    private final static SharedPreferences prefs =
            app.getSharedPreferences("im.stickers.preference.xml", Context.MODE_PRIVATE);

    /**
     * Every write method reuses this one Editor instance, and each ends with apply or commit so
     * the edits it staged are flushed before it returns.
     */
    private static final SharedPreferences.Editor editor = prefs.edit();

    private static void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    private static void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getNickname() {
        return prefs.getString("user_nickname", null);
    }

    public static void setNickname(String nickname) {
        putString("user_nickname", nickname);
    }

    public static String getAvatar() {
        return prefs.getString("user_header_avatar", null);
    }

    public static void setAvatar(String avatar) {
        putString("user_header_avatar", avatar);
    }

    public static String getUserId() {
        return prefs.getString("user_id", null);
    }

    public static String getAccessToken() {
        // expires_in is compared with the current time in whole seconds. A token saved with expiry
        // 1000 is returned while the clock reads 1000 s or less and becomes null at 1001 s. With
        // no expiry stored, the default 0 makes this null.
        return getExpireTime() >= System.currentTimeMillis() / 1000L ? prefs.getString("user_access_token", null) : null;
    }

    public static long getExpireTime() {
        return prefs.getLong("expires_in", 0);
    }

    /**
     * The sign-up time saveUserInfo stores (PostActivity's sign-up day). Returns -1 when none was
     * ever stored, so callers can tell a missing value from a stored 0.
     */
    public static long getRegisterTime() {
        return prefs.getLong("register_time", -1);
    }

    public static String getPushToken() {
        return prefs.getString("umeng_push_token", null);
    }

    public static void setPushToken(String token) {
        putString("umeng_push_token", token);
    }

    public static String getIntroduce() {
        return prefs.getString("user_introduce", null);
    }

    public static void setIntroduce(String introduce) {
        putString("user_introduce", introduce);
    }

    public static int getGender() {
        return prefs.getInt("user_gender", 0);
    }

    public static void setGender(int gender) {
        putInt("user_gender", gender);
    }

    /**
     * Writes all profile keys in one batch and commits synchronously. It also overwrites user_id
     * but leaves the access token and its expiry untouched.
     */
    public static void saveUserInfo(UserInfo userInfo) {
        editor.putString("user_nickname", userInfo.nickname);
        editor.putString("user_id", userInfo.uid);
        editor.putString("user_header_avatar", userInfo.avatar);
        editor.putString("user_weibo", userInfo.weibo);
        editor.putString("user_wechat", userInfo.wechat);
        editor.putString("user_email", userInfo.email);
        editor.putString("user_introduce", userInfo.introduce);
        editor.putInt("user_gender", userInfo.gender);
        editor.putLong("register_time", userInfo.reg_time);
        editor.commit();
    }

    /**
     * Stores the token, uid and expiry (getAccessToken compares the expiry in seconds), binds the
     * uid as a push alias of type uid and as the statistics user id, then commits. The alias
     * callback ignores its result.
     */
    public static void saveLogin(Login loginInfo) {
        editor.putString("user_access_token", loginInfo.token);
        editor.putString("user_id", loginInfo.uid);
        editor.putLong("expires_in", loginInfo.expired);
        PushAgent.getInstance(GifApplication.getInstance()).setAlias(loginInfo.uid, "uid", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean b, String s) {

            }
        });
        StatConfig.setCustomUserId(GifApplication.getInstance(), loginInfo.uid);
        editor.commit();
    }

    public static void logout() {
        // Reads user_id before the removals below. Removing it first would pass null to
        // deleteAlias.
        PushAgent.getInstance(GifApplication.getInstance()).deleteAlias(UserPrefs.getUserId(), "uid", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
            }
        });
        // An empty custom id detaches statistics from the user. The removals below leave the push
        // token, device uuid, search history and ad keys in place.
        StatConfig.setCustomUserId(GifApplication.getInstance(), "");
        editor.remove("user_header_avatar");
        editor.remove("user_nickname");
        editor.remove("user_id");
        editor.remove("user_phone");
        editor.remove("expires_in");
        editor.remove("local_head_avatar");
        editor.remove("user_access_token");
        editor.remove("user_introduce");
        editor.remove("user_gender");
        editor.remove("register_time");
        editor.commit();
    }

    /**
     * History is stored under numbered keys from user_search_history_0 upward. Reading stops at
     * the first missing slot, so with max 10 and only slots 0 and 1 set the list has two entries,
     * and a gap hides everything after it.
     */
    public static List<String> getSearchHistory(int max) {
        List<String> history = new ArrayList<String>();
        for (int i = 0; i < max; i++) {
            String q = prefs.getString("user_search_history_" + i, null);
            if (q == null) {
                break;
            }
            history.add(q);
        }
        return history;
    }

    /**
     * A null or empty list clears the slots from 0 up to max.
     */
    public static void setSearchHistory(List<String> history, int max) {
        if (history == null || history.isEmpty()) {
            for (int i = 0; i < max; i++) {
                if (editor.remove("user_search_history_" + i) == null) {
                    break;
                }
            }
            editor.commit();
            return;
        }

        // Slot i gets history.get(i) for each i below the list size, and slots from the size up to
        // max are removed. A list of 3 with max 10 keeps slots 0 to 2 and drops older entries left
        // in 3 to 9. Entries past max are not saved.
        final int size = history.size();
        for (int i = 0; i < max; i++) {
            if (i < size) {
                editor.putString("user_search_history_" + i, history.get(i));
            } else {
                if (editor.remove("user_search_history_" + i) == null) {
                    break;
                }
            }
        }
        editor.commit();
    }

    /**
     * A null ad leaves the stored record as it is. Otherwise every ad field is replaced and
     * committed at once.
     */
    public static void saveAdInfo(AdInfoL adInfo) {
        if (adInfo != null) {
            editor.putString("ad_id", adInfo.getId());
            editor.putString("ad_name", adInfo.getName());
            editor.putString("ad_url", adInfo.getUrl());
            editor.putString("ad_image", adInfo.getImage());
            editor.putLong("ad_start_time", adInfo.getStartDateTime());
            editor.putLong("ad_end_time", adInfo.getEndDateTime());
            editor.putInt("ad_open_type", adInfo.getOpenType());
            editor.putLong("ad_last_modify", adInfo.getLastModify());
            editor.commit();
        }
    }

    public static void clearAdInfo() {
        editor.remove("ad_id");
        editor.remove("ad_name");
        editor.remove("ad_url");
        editor.remove("ad_image");
        editor.remove("ad_start_time");
        editor.remove("ad_end_time");
        editor.remove("ad_open_type");
        editor.remove("ad_last_modify");
        editor.commit();
    }

    /**
     * Always returns a new object, even when nothing is stored: strings come back null, openType
     * -1 and the three times 0, so callers check getAdId or the fields for absence.
     */
    public static AdInfoL getAdInfo() {
        AdInfoL adInfo = new AdInfoL();
        adInfo.setId(prefs.getString("ad_id", null));
        adInfo.setName(prefs.getString("ad_name", null));
        adInfo.setUrl(prefs.getString("ad_url", null));
        adInfo.setImage(prefs.getString("ad_image", null));
        adInfo.setOpenType(prefs.getInt("ad_open_type", -1));
        adInfo.setStartDateTime(prefs.getLong("ad_start_time", 0));
        adInfo.setEndDateTime(prefs.getLong("ad_end_time", 0));
        adInfo.setLastModify(prefs.getLong("ad_last_modify", 0));
        return adInfo;
    }

    public static String getAdId() {
        return prefs.getString("ad_id", null);
    }

    public static long getAdLastModify() {
        return prefs.getLong("ad_last_modify", 0);
    }

    public static void setAppVersionCode(int versionCode) {
        putInt("app_version_code", versionCode);
    }

    public static int getAppVersionCode() {
        return prefs.getInt("app_version_code", 0);
    }

    public static void setUuid(String uuid) {
        putString("sp_uuid", uuid);
    }

    public static String getUuid() {
        return prefs.getString("sp_uuid", null);
    }
}
