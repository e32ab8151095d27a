/*
 * Appends query parameters to a URL in two ways. buildUrl adds the common parameters and, for the
 * app's own hosts, the token and uid. buildSignedUrl merges the existing query with the sorted
 * extra parameters and appends an MD5-based sign. Parameters from addParam and addAuthParams are
 * used only by buildSignedUrl.
 */
package im.weshine.stickers.net;

import android.os.Build;
import android.text.TextUtils;

import im.weshine.stickers.network.ApiUrls;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SignedUrlBuilder {

    /** The app's own hosts, its API and the hosts of the pages it opens: only these get the user's token and uid. */
    private static final String[] OWN_HOSTS = {ApiConfig.getBaseUrl(), ApiUrls.webUrlPrefix,
            "https://m.stickerapp.example", "https://m.sticker-app.example"};

    private String url;
    /**
     * Extra parameters for buildSignedUrl; keys are unique, so a repeated addParam overwrites the
     * earlier value.
     */
    private Map<String, String> params = new HashMap<>();

    public SignedUrlBuilder(String url) {
        this.url = url;
    }

    public SignedUrlBuilder addParam(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            params.put(key, value);
        }
        return this;
    }

    public SignedUrlBuilder addAuthParams() {
        String accessToken = UserPrefs.getAccessToken();
        String userId = UserPrefs.getUserId();
        // Adds token and uid only when both are stored, so a partial login adds neither.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId)) {
            params.put("token", accessToken);
            params.put("uid", userId);
        }
        return this;
    }

    public String buildUrl() {
        String result = url;
        // A null or blank url is returned unchanged.
        boolean isNormalRequest = url != null && !TextUtils.isEmpty(url.trim());
        if (isNormalRequest) {
            StringBuffer stringBuffer = new StringBuffer(url);
            if (url.contains("?")) {
                stringBuffer.append("&");
            } else {
                stringBuffer.append("?");
            }

            stringBuffer.append(AppConfig.getCommonParams());

            // The user's token and uid go only to the app's own hosts.
            if (isOwnHost(url)) {
                String accessToken = UserPrefs.getAccessToken();
                String userId = UserPrefs.getUserId();
                stringBuffer.append("&token=").append(accessToken == null ? "" : accessToken)
                        .append("&uid=").append(userId == null ? "" : userId);
            }
            result = stringBuffer.toString();
        }
        return result;
    }

    private static boolean isOwnHost(String url) {
        for (String host : OWN_HOSTS) {
            // Requiring "/" after the host stops a longer host that merely starts with the same
            // text from counting as one of the app's own hosts.
            if (url.startsWith(host + "/")) {
                return true;
            }
        }
        return false;
    }

    public String buildSignedUrl() {
        String signedUrl = null;
        StringBuffer query = null;
        // A URL with more than one "?" returns null; an existing query is kept ahead of the added
        // parameters.
        if (url.contains("?")) {
            String[] splits = url.split("\\?");
            if (splits.length == 2) {
                query = new StringBuffer(splits[1]).append('&');
            } else if (splits.length != 1) {
                return signedUrl;
            }
        }
        if (query == null) {
            query = new StringBuffer();
        }
        // The device parameters are added only once; a builder that already has a timestamp keeps
        // its values.
        if (TextUtils.isEmpty(params.get("timestamp"))) {
            addParam("timestamp", "" + System.currentTimeMillis());
            addParam("s", "android");
            addParam("sv", Build.VERSION.SDK);
            addParam("v", DeviceUtils.getAppVersionName());
            addParam("vc", String.valueOf(DeviceUtils.getAppVersionCode()));
            addParam("h", AppConfig.deviceId);
            addParam("c", AppConfig.channel);
        }
        if (!params.isEmpty()) {
            int len = params.size();
            String[] keys = new String[len];
            int i = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                keys[i] = entry.getKey();
                i++;
            }
            // Sorting the keys makes the signed text independent of HashMap order. The original
            // query is not sorted and stays first, e.g. "a=1&" + "c=x&h=...&s=android&...". Values
            // are appended without URL encoding.
            Arrays.sort(keys);
            for (i = 0; i < len; i++) {
                query.append(keys[i]).append('=').append(params.get(keys[i]));
                if (i < len - 1) {
                    query.append('&');
                }
            }
        }

        String origin = query.toString();
        // The query is hashed with MD5, placed between two fixed strings, hashed again and
        // uppercased; the "&sign=" part is appended after hashing, so it is not covered by the
        // sign.
        String sign = "SIGN_SALT_PLACEHOLDER#" + DeviceUtils.md5(origin) + "#" + "SIGN_SECRET_PLACEHOLDER";
        sign = DeviceUtils.md5(sign);
        sign = sign.toUpperCase();
        query.append("&sign=").append(sign);
        // Everything after the first "?" in the original url is replaced by the rebuilt query and
        // the sign.
        signedUrl = url.split("\\?")[0] + '?' + query.toString();
        return signedUrl;
    }
}
