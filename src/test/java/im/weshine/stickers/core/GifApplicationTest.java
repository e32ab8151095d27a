/*
 * Checks that the Robolectric application built from the manifest wires up the app's startup
 * pieces. The first test reads the singletons, the Fresco pipeline, the launcher activity and the
 * FileProvider from that one application object. The second test drives a toast from a background
 * thread and then drains the main looper to show that it arrives there.
 */
package im.weshine.stickers.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import im.weshine.gif.context.AppContext;
import im.weshine.stickers.GifApplication;
import im.weshine.stickers.net.UrlFetchProducer;
import im.weshine.stickers.ui.activity.SplashActivity;
import im.weshine.stickers.util.ToastUtils;

/** The Application as the manifest declares it, and what its onCreate starts. */
@RunWith(RobolectricTestRunner.class)
public class GifApplicationTest {

    @Test
    public void applicationStartsFromTheManifest() throws Exception {
        // The same object must come back from Robolectric, from GifApplication.getInstance() and
        // from AppContext, so the application registers itself with both during onCreate.
        Application app = RuntimeEnvironment.getApplication();
        // robolectric.properties runs the manifest's GifApplication as TestGifApplication (SoLoader in test mode).
        assertTrue(app instanceof GifApplication);
        assertSame(app, GifApplication.getInstance());
        assertSame(app, AppContext.INSTANCE.getCtx());

        // Fresco runs with the app's own network fetcher (the pipeline keeps its config private).
        assertTrue(Fresco.hasBeenInitialized());
        // getDeclaredField throws NoSuchFieldException when the field is absent, so a change to
        // the pipeline factory's fields fails this test before the assertion runs.
        Field config = ImagePipelineFactory.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        assertTrue(((ImagePipelineConfig) config.get(Fresco.getImagePipelineFactory())).getNetworkFetcher()
                instanceof UrlFetchProducer);

        // Limiting the intent to the app's own package means only this manifest's launcher filter
        // can answer it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        // The avatar camera file (AppConfig.headCacheDir) is shared through the manifest's FileProvider.
        File photo = new File(app.getExternalCacheDir(), "cache/image/head/headSRC");
        // getUriForFile throws IllegalArgumentException for a path outside every configured root,
        // so a content scheme shows that the head-image path is covered.
        assertEquals("content", FileProvider.getUriForFile(app, "im.weshine.stickers.fileprovider", photo).getScheme());
    }

    @Test
    public void toastsFromWorkerThreadsShowOnTheMainThread() throws Exception {
        // join makes sure showToast has finished on the worker before the main looper is drained,
        // so the toast's posted work is already queued.
        Thread okHttpCallback = new Thread(() -> ToastUtils.showToast("文件上传失败"));
        okHttpCallback.start();
        okHttpCallback.join();
        // Without this idle the work posted to the main thread never runs, and the latest toast
        // text stays absent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("文件上传失败", ShadowToast.getTextOfLatestToast());
    }
}
