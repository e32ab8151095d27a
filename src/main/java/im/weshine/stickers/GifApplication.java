/*
 * Sets up app-wide services once per process in onCreate and keeps the Application in a static
 * field, so code without a Context can still reach it. The three static getters all hand back that
 * same object.
 */
package im.weshine.stickers;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import im.weshine.gif.context.AppContext;
import im.weshine.stickers.net.UrlFetchProducer;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.AppConfig;

/**
 * The application: holds the instance the rest of the app reaches through getInstance() and
 * starts what nothing else starts: AppContext, Fresco (images fetched by the app's own
 * UrlFetchProducer), Umeng analytics and Umeng push.
 */
public class GifApplication extends Application {

    private static final String TAG = "GifApplication";
    private static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    private static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    /**
     * This is null until onCreate runs, so the getters give null to anything that asks earlier.
     */
    private static GifApplication instance;

    public static GifApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static GifApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is set before the other set-up calls, so anything they trigger that asks for
        // getInstance() already gets this object.
        instance = this;
        AppContext.INSTANCE.init(this);

        // Fresco must be initialized before any Fresco image view or pipeline call.
        // UrlFetchProducer replaces Fresco's default network fetcher for every image.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(new UrlFetchProducer())
                .build());

        UMConfigure.init(this, UMENG_APPKEY, AppConfig.channel, UMConfigure.DEVICE_TYPE_PHONE, UMENG_MESSAGE_SECRET);
        // The device token Umeng push hands back is kept for the user agent and request params.
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                UserPrefs.setPushToken(deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                // A failure is only logged, and the stored push token is left as it was.
                Log.w(TAG, "push register failed: " + code + " " + message);
            }
        });
    }
}
