package im.weshine.stickers.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import im.weshine.stickers.bean.Login;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import stubserver.StubServer;

/** What the account and share tests share: Wi-Fi, waiting for the server, a user on the stand-in server. */
public final class Accounts {

    private Accounts() {
    }

    /**
     * The device on Wi-Fi (also for the context DeviceUtils kept from an earlier test), nobody
     * logged in.
     */
    public static void setUp() {
        StubServer.start();
        Context[] contexts = {RuntimeEnvironment.getApplication(), ReflectionHelpers.getStaticField(DeviceUtils.class, "app")};
        for (Context context : contexts) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        UserPrefs.logout();
        // Folders under this test's app (AppConfig keeps those of the app it was first loaded for).
        AppConfig.resetCacheDirs();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the server answers on OkHttp's threads, until done (asked once a turn). */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A user logged in with a phone and the code the server sent it, stored as the app stores it. */
    public static Login logIn(String phone) {
        get("/v3.0/account/sendVerification?phone=" + phone);
        JsonObject data = get("/v3.0/account/auth?account=phone&phonenum=" + phone + "&code="
                + DeviceUtils.md5(StubServer.smsCode(phone))).getAsJsonObject("data");
        Login login = new Login();
        login.uid = data.get("uid").getAsString();
        login.token = data.get("token").getAsString();
        login.expired = data.get("expired").getAsLong();
        UserPrefs.saveLogin(login);
        return login;
    }

    /** The logged-in user's profile as the server keeps it. */
    public static JsonObject profile() {
        return get("/v3.0/account/profile?token=" + UserPrefs.getAccessToken()).getAsJsonObject("data");
    }

    private static JsonObject get(String path) {
        try (InputStream in = new URL(StubServer.start() + path).openStream()) {
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
