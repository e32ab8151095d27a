/*
 * Gathers device-level helpers: a persistent device id, cached app version name and code, network
 * checks, an MD5 digest string, keyboard hiding, and MIUI or Flyme detection with status bar dark
 * mode. The device id flows from getWeshineUuid through UserPrefs and a hidden file under the
 * external storage Android folder. persistUuid writes that file on a background task that may
 * replace the preference value. Version name and code are memoized in static fields after the
 * first package lookup. The status bar and ROM checks reach vendor fields and hidden system APIs
 * through reflection, catching the errors they expect and returning false instead.
 */
package im.weshine.stickers.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ThrowingRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

/**
 * 用来进行设备相关操作
 */
public class DeviceUtils {

    private final static GifApplication app = GifApplication.getInstance();

    private static String versionName = null;
    private static int versionCode = 0;
    private static String uuidCache = null;
    private static int networkTypeCache = -1;

    /**
     * Builds an id from device build data alone: 65 followed by 13 digits, each a Build field's
     * length mod 10 (a six-character BRAND adds 6). The int hash of that digit string becomes the
     * high half of a UUID and the serial's hash the low half.
     */
    public static String createDeviceUuid() {
        StringBuilder stringBuilder = new StringBuilder(512);
        stringBuilder
                .append("65")
                .append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10)
                .append(Build.CPU_ABI.length() % 10).append(Build.DEVICE.length() % 10)
                .append(Build.DISPLAY.length() % 10).append(Build.HOST.length() % 10)
                .append(Build.ID.length() % 10).append(Build.MANUFACTURER.length() % 10)
                .append(Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10)
                .append(Build.TAGS.length() % 10).append(Build.TYPE.length() % 10)
                .append(Build.USER.length() % 10); //13 位

        String buildDigits = stringBuilder.toString();
        String serial = "serial";
        try {
            Object obj = Build.class.getField("SERIAL").get(null);
            // If reflective access fails, serial keeps the literal "serial".
            serial = obj.toString();
        } catch (Exception e) {
        }
        UUID uuid = new UUID(buildDigits.hashCode(), serial.hashCode());
        return uuid.toString();
    }

    /**
     * Tries the id cached in preferences first, then the hidden file if storage is mounted and
     * writable, then a new random id. A file value counts only if, trimmed, it is exactly 32 word
     * characters, and it is then copied into preferences.
     */
    public static String getWeshineUuid() {
        // The file name is the MD5 digest string of this stamp, or the stamp itself when MD5 is
        // unavailable.
        final String stamp = "weshine_uuid";
        String uuidFileName = null;
        String md5 = DeviceUtils.md5(stamp);
        if (md5 != null) {
            uuidFileName = md5;
        } else {
            uuidFileName = stamp;
        }

        String deviceId = UserPrefs.getUuid();
        if (deviceId == null || deviceId.trim().isEmpty()) {
            int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && writePermission == PackageManager.PERMISSION_GRANTED) {
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/." + uuidFileName);
                String savedId = FileUtils.readFileToString(file);
                if (savedId == null || savedId.trim().isEmpty() || !savedId.trim().matches("\\w{32}")) {
                    deviceId = null;
                } else {
                    deviceId = savedId.trim();
                    UserPrefs.setUuid(deviceId);
                }
            }
        }

        // A new id is the digest of a random UUID, or that UUID without dashes (32 hex characters)
        // if the digest is null or blank.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            UUID uuid = UUID.randomUUID();
            if (uuid != null) {
                deviceId = DeviceUtils.md5(uuid.toString());
                if (deviceId == null || deviceId.trim().isEmpty()) {
                    deviceId = uuid.toString().replace("-", "");
                }
            } else {
                deviceId = DeviceUtils.createDeviceUuid().replace("-", "");
            }
            // Preferences are set before the file write starts, so this call returns the new id
            // even if persistUuid later adopts a different one from the file.
            UserPrefs.setUuid(deviceId);
            persistUuid(deviceId, Environment.getExternalStorageDirectory().getPath() + "/Android/." + uuidFileName);
        }
        return deviceId;
    }

    /**
     * Runs as a ThreadUtils task and re-checks storage and permission there. A missing or invalid
     * file is deleted and rewritten with this uuid. A valid file holding a different id wins, and
     * its id replaces the preference, for example when permission was granted between the two
     * checks.
     */
    private static void persistUuid(final String uuid, final String path) {
        ThreadUtils.execute(new ThrowingRunnable() {
            @Override
            public void execute() {
                int writePermission = ActivityCompat.checkSelfPermission(GifApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && writePermission == PackageManager.PERMISSION_GRANTED) {
                    File file = new File(path);
                    String savedId = FileUtils.readFileToString(file);
                    if (savedId == null || savedId.isEmpty() || !savedId.trim().matches("\\w{32}")) {
                        if (file.exists()) {
                            file.delete();
                        }
                        FileUtils.ensureFileExists(path);
                        FileUtils.appendLine(new File(path), uuid);
                    } else if (!savedId.trim().equals(uuid)) {
                        // 该值与刷新uuid不是同一个
                        UserPrefs.setUuid(savedId.trim());
                    }
                }
            }
        });
    }

    /**
     * Reads build.prop under the system root directory. Any one of the three MIUI keys being
     * present means true, and a read failure means false.
     */
    public static boolean isMiui() {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment
                .getRootDirectory(), "build.prop"))) {
            properties.load(in);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        return (properties.getProperty("ro.miui.ui.version.code", null) != null
                || properties.getProperty("ro.miui.ui.version.name", null) != null
                || properties.getProperty("ro.miui.internal.storage", null) != null);
    }

    /**
     * 返回app版本号
     */
    public static String getAppVersionName() {
        // Caches the name after the first lookup. A missing package yields 1.0, which is cached
        // too.
        if (!StringUtils.isNullOrEmpty(versionName)) {
            return versionName;
        }

        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0";
        }
        return versionName;
    }

    /**
     * 确认网络是否可用
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return (active != null && active.isConnectedOrConnecting());
    }

    /**
     * 获取网络类型
     */
    public static int getNetworkType() {
        // Returns 0 for no network, other types or a mobile link with blank extra info, and 1 for
        // wifi. A mobile link whose extra info is cmnet in any case (CMNET too) gives 3, and any
        // other mobile link gives 2.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        int type = 0;

        if (network != null) {
            int nType = network.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = network.getExtraInfo();
                if (!StringUtils.isBlank(extraInfo)) {
                    type = extraInfo.toLowerCase().equals("cmnet") ? 3 : 2;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                type = 1;
            }
        }
        return type;
    }

    public static int getAppVersionCode() {
        // 0 doubles as not cached, so a failed lookup is retried on every call.
        if (versionCode != 0) {
            return versionCode;
        } else {
            try {
                versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = 0;
            }
        }

        return versionCode;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns null only when MD5 is
     * unavailable.
     */
    public static String md5(String string) {
        String md5 = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(string.getBytes());
            byte[] digest = m.digest();

            md5 = StringUtils.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * The view only supplies the window token. HIDE_NOT_ALWAYS leaves a keyboard the user opened
     * explicitly showing.
     */
    public static void hideKeyboard(Activity activity, View et) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 设置MIUI状态栏为深色模式
     */
    public static boolean setMiuiDarkStatusBar(Window window, boolean dark) {
        // Returns true only when the MIUI layout flag and setExtraFlags were both found and
        // invoked. On other ROMs the reflection throws and false is returned.
        boolean result = false;
        if (window == null) return result;
        Class clazz = window.getClass();
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlagValue = darkModeFlag.getInt(layoutParams);
            // setExtraFlags takes a value and a mask: dark writes the flag bit under its own mask,
            // and light writes 0 under it to clear it.
            Method setExtraFlags = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
            if (dark) {
                // 状态栏亮色且黑色字体
                setExtraFlags.invoke(window, darkModeFlagValue, darkModeFlagValue);
            } else {
                // 清除黑色字体
                setExtraFlags.invoke(window, 0, darkModeFlagValue);
            }
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * @return 判断是否是魅族系统
     */
    public static boolean isFlyme() {
        // getSystemProperty returns null when reflection fails, which the empty check treats as
        // not Flyme. The match ignores case.
        String property = getSystemProperty("ro.build.display.id", "");
        return !StringUtils.isNullOrEmpty(property) && (property.contains("flyme") || property.toLowerCase().contains("flyme"));
    }

    /**
     * Calls the hidden SystemProperties.get through reflection and returns its value or the
     * default, or null if the call fails.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        String value = null;
        // 使用反射调用系统隐藏函数
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class, String.class);
            value = (String) method.invoke(spClz, propName, defaultValue);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignore) {
        }
        return value;
    }

    /**
     * 魅族设置状态栏黑色字体
     */
    public static boolean setMeizuDarkStatusBar(Activity activity, boolean dark) {
        //获取当前窗口
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag bit is a static field and meizuFlags an instance field of the window's
                // attributes. With bit 4 and flags 1, dark gives 5, and light turns 5 back into 1.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Writing the attributes back is what applies the changed flags to the window.
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
