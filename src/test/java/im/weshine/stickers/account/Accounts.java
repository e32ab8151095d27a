/*
 * Test helpers that the account and share tests call in order: setUp resets the device and the
 * app's statics, page opens a WebViewActivity, and the tests then act through its bridge, the
 * server (get, logIn, profile) and the installed WeChat and QQ packages. idleUntil is the way to
 * wait, because the server answers on other threads while the app's callbacks run on the main
 * looper.
 */
package im.weshine.stickers.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.google.gson.*;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.util.*;
import im.weshine.stickers.web.*;
import stubserver.StubServer;

/**
 * What the account and share tests share: the device, the stand-in server, a page, and WeChat and
 * QQ (installed on demand, answering as they answer).
 */
public final class Accounts {

    /**
     * Package names used both to install the apps and to pick out intents aimed at WeChat.
     */
    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";

    private Accounts() {
    }

    /**
     * On Wi-Fi, nobody logged in, no WeChat or QQ. The app's statics outlive a test: DeviceUtils'
     * context gets Wi-Fi too, AppConfig's folders and ShareHelper's SDK handles are made anew, and
     * so are FileProvider's roots (see forgetFileRoots).
     */
    public static void setUp() {
        StubServer.start();
        // DeviceUtils keeps its own static context, which may belong to an application from an
        // earlier test, so that context needs Wi-Fi too.
        Context[] contexts = {RuntimeEnvironment.getApplication(), ReflectionHelpers.getStaticField(DeviceUtils.class, "app")};
        for (Context context : contexts) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        UserPrefs.logout();
        AppConfig.resetCacheDirs();
        // These three static fields are set to null by reflection, by name, so a renamed field in
        // ShareHelper makes setUp throw.
        for (String handle : new String[]{"wxApi", "tencent", "qqListener"}) {
            ReflectionHelpers.setStaticField(ShareHelper.class, handle, null);
        }
        forgetFileRoots();
    }

    /** FileProvider keeps the folders of the app it first served; a test that used it forgets them. */
    public static void forgetFileRoots() {
        // Clears FileProvider's static cache by reflection, so the next lookup reads its roots
        // from the current application.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the server answers on OkHttp's threads, until done (asked once a turn). */
    public static void idleUntil(BooleanSupplier done) {
        // At most 800 turns, each idling and then sleeping 25 ms, which is about 20 seconds of
        // waiting before the test fails.
        for (int i = 0; i < 800; i++) {
            idle();
            // done is asked after idling, so queued main-thread work runs once even when the
            // condition is already true on entry.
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
        // sendVerification first makes the server issue a code, which smsCode reads back; auth
        // takes that code hashed by DeviceUtils.md5.
        JsonObject data = get("/v3.0/account/auth?account=phone&phonenum=" + phone + "&code="
                + DeviceUtils.md5(StubServer.smsCode(phone))).getAsJsonObject("data");
        Login login = new Login();
        login.uid = data.get("uid").getAsString();
        login.token = data.get("token").getAsString();
        login.expired = data.get("expired").getAsLong();
        // Saved through UserPrefs so the app's own reads, getAccessToken and getUserId, see this
        // user.
        UserPrefs.saveLogin(login);
        return login;
    }

    /** The logged-in user's profile as the server keeps it. */
    public static JsonObject profile() {
        return get("/v3.0/account/profile?token=" + UserPrefs.getAccessToken()).getAsJsonObject("data");
    }

    private static JsonObject get(String path) {
        // start() is called for the server's base address, and the path is appended to it.
        try (InputStream in = new URL(StubServer.start() + path).openStream()) {
            // The \A delimiter makes the whole body one token. Any failure, including an empty
            // body or a reply that is not an object, becomes an AssertionError.
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A web page, opened as the app opens one (WebViewActivity.start). */
    public static WebViewActivity page() {
        // A bare Activity serves as the caller, so the started intent can be read off its shadow.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/post/detail?id=7", null);
        // The page is built from the intent that WebViewActivity.start produced, so its extras are
        // read as they are in the app.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    public static JsWebView webView(WebViewActivity page) {
        // The web view sits inside the first child of web_container, which is a WebViewContainer.
        return ((WebViewContainer) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
    }

    /** The page's script calls on the app. */
    public static JsBridge bridge(WebViewActivity page) {
        // The object registered on the web view under the name JSInterface.
        return (JsBridge) shadowOf(webView(page)).getJavascriptInterface("JSInterface");
    }

    /** Installs WeChat (signed with the key its SDK checks) or QQ. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if (WECHAT.equals(packageName)) {
            // The signature is the constant the WeChat SDK compares against, read from the SDK's
            // class by reflection.
            info.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                    Accounts.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request the app last handed to WeChat (an activity of WeChat started with it), or null. */
    public static Intent lastWeChatRequest() {
        Intent intent;
        Intent last = null;
        // Drains the application's whole queue of started activities, so every other queued intent
        // is consumed too; the last intent aimed at WeChat is the one returned.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = intent.getComponent() != null && WECHAT.equals(intent.getComponent().getPackageName()) ? intent : last;
        }
        return last;
    }

    /**
     * WeChat's answer as WeChat sends it: through the SDK's message channel, from WeChat's package
     * to the app's WXEntryActivity. Returns the intent that starts it.
     */
    public static Intent weChatAnswer(BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Sent from a context that reports WeChat's package name, so the message arrives as coming
        // from WeChat and not from the app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
