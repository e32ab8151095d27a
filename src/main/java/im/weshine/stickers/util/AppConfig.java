/*
 * Holds process-wide configuration computed once when the class loads: device id, network status,
 * distribution channel and the cache and storage directories. Static initializers run in
 * declaration order, so loading this class calls into DeviceUtils and, through the device id,
 * UserPrefs, and reads permission and storage state at that moment. resetCacheDirs repeats the
 * directory choice later, and getUserAgent and getCommonParams build their strings on first use
 * and cache them.
 */
package im.weshine.stickers.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.meituan.android.walle.WalleChannelReader;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.prefs.UserPrefs;

import java.io.File;

/**
 * app配置相关信息
 */
public class AppConfig {
    public static boolean mobileDataPlaybackAllowed = false;
    public static int hotWordsOffset = 0;
    /**
     * Unlike getUserAgent, this keeps a %s slot for the language and uses the raw network type
     * value.
     */
    public static final String userAgentTemplate = " weshine/" + DeviceUtils.getAppVersionName() + " netstatus/" + DeviceUtils.getNetworkType() + " lan/%s sv/" + Build.VERSION.SDK + " s/android";
    /**
     * 唯一设备Id
     */
    public static final String deviceId = DeviceUtils.getWeshineUuid();

    /**
     * 默认的网络状态
     */
    public static int networkStatus = DeviceUtils.getNetworkType();

    /**
     * 渠道号
     */
    public static final String channel;

    static {
        String channelLocal = WalleChannelReader.getChannel(GifApplication.getInstance());

        // When the package carries no channel, the literal debug is used.
        channel = channelLocal == null ? "debug" : channelLocal;
    }

    public static String cacheDir;
    public static String imageCacheDir;
    public static String headCacheDir;

    /**
     * 应用根目录
     */
    public static String appStorageDir;
    public static final String jsonCacheDir;
    public static final String adCacheDir;

    static {
        // Starts from the internal cache. The external cache dir replaces it only when storage is
        // mounted and that dir exists and is readable.
        String path = GifApplication.getInstance().getCacheDir().getPath();
        int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = GifApplication.getInstance().getExternalCacheDir();
            if (externalDir != null && externalDir.canRead()) {
                path = externalDir.getPath();
            }
            // appStorageDir points at a folder named after app_name at the external storage root.
            // It is null unless storage is mounted and write permission was granted at this
            // moment.
            if (writePermission == PackageManager.PERMISSION_GRANTED) {
                appStorageDir = Environment.getExternalStorageDirectory().getPath() + "/" + GifApplication.getInstance().getString(R.string.app_name);
            } else {
                appStorageDir = null;
            }
        } else {
            appStorageDir = null;
        }
        // jsonCacheDir always lives in the internal cache, while adCacheDir follows the chosen
        // path. Both are final, so resetCacheDirs never moves them.
        jsonCacheDir = GifApplication.getInstance().getCacheDir() + "/json";
        adCacheDir = path + "/ads";

        initCacheDirs(path);
    }

    /**
     * Derives the nested directories from one root: root /x gives /x/cache, /x/cache/image and
     * /x/cache/image/head.
     */
    private static void initCacheDirs(String root) {
        cacheDir = root + "/cache";
        imageCacheDir = cacheDir + "/image";
        headCacheDir = imageCacheDir + "/head";
    }

    /**
     * Re-runs the load-time choice, for example after the storage permission changes, updating
     * cacheDir, imageCacheDir, headCacheDir and appStorageDir.
     */
    public static void resetCacheDirs() {
        String path;
        int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = GifApplication.getInstance().getExternalCacheDir();
            if (externalDir != null && externalDir.canRead()) {
                path = externalDir.getPath();
            } else {
                path = GifApplication.getInstance().getCacheDir().getPath();
            }
            if (writePermission == PackageManager.PERMISSION_GRANTED) {
                appStorageDir = Environment.getExternalStorageDirectory().getPath() + "/" + GifApplication.getInstance().getString(R.string.app_name);
            } else {
                appStorageDir = null;
            }
        } else {
            path = GifApplication.getInstance().getCacheDir().getPath();
            appStorageDir = null;
        }
        initCacheDirs(path);
    }

    private static String userAgent;
    private static String commonParams;

    /**
     * 返回ua
     */
    public static String getUserAgent() {
        // Built once and cached for the process, so the push token, language and network status
        // are those seen on the first call. A push token that is still null then is appended as
        // the text null.
        if (userAgent == null) {
            StringBuffer sb = new StringBuffer();
            // wifi 为 1，无网络为 0，其余移动网络为 2
            int netstatus = AppConfig.networkStatus == 1
                    ? 1
                    : (AppConfig.networkStatus == 0 ? 0 : 2);
            // The network value comes from the field set when the class loaded and is not
            // re-queried; a stored 3 is sent as 2.
            sb.append(" s/android")
                    .append(" sv/").append(Build.VERSION.SDK)
                    .append(" weshine/").append(DeviceUtils.getAppVersionName())
                    .append(" h/").append(AppConfig.deviceId)
                    .append(" vc/").append(DeviceUtils.getAppVersionCode())
                    .append(" c/").append(AppConfig.channel)
                    .append(" pushtoken/").append(UserPrefs.getPushToken())
                    .append(" lan/").append(GifApplication.getInstance().getResources().getConfiguration().locale.getLanguage())
                    .append(" netstatus/").append(netstatus);
            userAgent = sb.toString();
        }
        return userAgent;
    }

    /**
     * 返回公共请求参数
     */
    public static String getCommonParams() {
        // Cached like the user agent and carries the same fields as query parameters, minus
        // netstatus.
        if (AppConfig.commonParams == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("s=android")
                    .append("&sv=").append(Build.VERSION.SDK)
                    .append("&weshine=").append(DeviceUtils.getAppVersionName())
                    .append("&h=").append(AppConfig.deviceId)
                    .append("&vc=").append(DeviceUtils.getAppVersionCode())
                    .append("&c=").append(AppConfig.channel)
                    .append("&pushtoken=").append(UserPrefs.getPushToken())
                    .append("&lan=").append(GifApplication.getInstance().getResources().getConfiguration().locale.getLanguage());
            AppConfig.commonParams = sb.toString();
        }
        return AppConfig.commonParams;
    }
}
