/*
 * Uploads a 4x4 bitmap through OssUploader over a faked Wi-Fi connection, with the stub server
 * answering for STS and OSS, and checks the handler it was given. The handler runs on the main
 * looper and only records each message's what code. Screen.waitFor polls until a message arrives,
 * and the test expects exactly one, with the code 110.
 */
package im.weshine.stickers.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import im.weshine.stickers.start.Screen;
import stubserver.StubServer;

/** OssUploader on Wi-Fi against the stand-in STS and OSS (the app's hosts pointed at it by ApiConfig). */
@RunWith(RobolectricTestRunner.class)
public class OssUploaderTest {

    @Test
    public void aBitmapUploadTellsItsHandler() {
        StubServer.start();
        // Wi-Fi becomes the active network, built as Media.network builds it but without extra
        // info.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<Integer> answers = new ArrayList<>();
        // The callback returns add's result, which is true, so every message counts as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what));

        // The upload runs off the test thread and reports only through the handler.
        new OssUploader().uploadBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "thumbnail/t.png", handler);

        Screen.waitFor("the upload's answer", () -> !answers.isEmpty());
        // Exactly one message is expected; a second answer or any other code fails.
        assertEquals(Collections.singletonList(110), answers);
    }
}
