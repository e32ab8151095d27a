package im.weshine.stickers.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import im.weshine.stickers.share.ShareHelper;

/**
 * WeChat and QQ installed on the device, and WeChat's answers sent back the way WeChat sends
 * them. ShareHelper's SDK handles are dropped first, so they are made for this test's app.
 */
public final class Apps {

    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";

    private Apps() {
    }

    public static void forgetHandles() {
        ReflectionHelpers.setStaticField(ShareHelper.class, "wxApi", null);
        ReflectionHelpers.setStaticField(ShareHelper.class, "tencent", null);
        ReflectionHelpers.setStaticField(ShareHelper.class, "qqListener", null);
    }

    /** Installs WeChat, signed with the key the WeChat SDK checks, or QQ. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if (WECHAT.equals(packageName)) {
            String key = ReflectionHelpers.getStaticField(
                    ReflectionHelpers.loadClass(ShareHelper.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"),
                    "WX_APP_SIGNATURE");
            info.signatures = new Signature[]{new Signature(key)};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request the app last handed to WeChat (an activity of WeChat started with it). */
    public static Intent lastWeChatRequest() {
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && WECHAT.equals(intent.getComponent().getPackageName())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * WeChat's answer to the app's request as WeChat sends it: through the SDK's message channel
     * from WeChat's package to the app's WXEntryActivity. Returns the intent that starts it.
     */
    public static Intent weChatAnswer(BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(weChat, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
