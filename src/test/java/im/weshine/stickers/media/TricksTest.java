/*
 * Checks the tricks screens against the stub server over Wi-Fi. The list loads two rows from the
 * server, and tapping a row must start TricksDetailActivity. The detail then inflates either an
 * image part or a JZ video player part, depending on what the server returns for that trick. Each
 * detail is built from the very intent the list fired. Every wait goes through Media.waitFor,
 * because responses come back on OkHttp's threads and the main looper must be pumped for them to
 * reach the views.
 */
package im.weshine.stickers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;
import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.ui.activity.tricks.TricksDetailActivity;
import im.weshine.stickers.ui.activity.tricks.TricksListActivity;
import stubserver.StubServer;

/** Tricks: the list from the server; a trick opens its detail, an image or the JZ video player. */
@RunWith(RobolectricTestRunner.class)
public class TricksTest {

    /**
     * Base URL of the stub server; media URLs are expected under its /files path.
     */
    private String server;

    @Before
    public void setUp() {
        server = StubServer.start();
        Media.wifi();
    }

    /** Opens the list (nothing in the app opens it), waits for the server and taps the trick so named. */
    private TricksDetailActivity openTrick(String name) throws Exception {
        TricksListActivity list = Robolectric.buildActivity(TricksListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TricksListActivity.class)).setup().get();
        final RecyclerView rows = list.findViewById(R.id.recycleView);
        // The list fills asynchronously, and exactly two rows are expected from the stub server.
        Media.waitFor(() -> rows.getChildCount() == 2);
        Intent detail = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the text of their name view; if no row matches, detail stays
            // null and the check below throws.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                rows.getChildAt(i).performClick();
                // Every matching row is clicked; with duplicate names, the intent from the last
                // click is the one kept.
                detail = shadowOf(list).getNextStartedActivity();
            }
        }
        assertEquals(TricksDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(TricksDetailActivity.class, detail).setup().get();
    }

    @Test
    public void gifTrickShowsItsImageAndDownloadOpensThePackage() throws Exception {
        final TricksDetailActivity detail = openTrick("加油动图");
        assertEquals("加油动图", ((TextView) detail.findViewById(R.id.textTitle)).getText().toString());
        // The image view exists only once the detail has inflated its part after the server
        // answered.
        Media.waitFor(() -> detail.findViewById(R.id.image) != null);
        SimpleDraweeView image = detail.findViewById(R.id.image);
        // A controller for the expected GIF URL is built only so isSameImageRequest can compare it
        // with the one on the drawee.
        PipelineDraweeController expected = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(server + "/files/1003.gif")).build()).build();
        assertTrue(expected.isSameImageRequest(image.getController()));
        // A GIF trick must not inflate the video part.
        assertNull(detail.findViewById(R.id.videoView));

        detail.findViewById(R.id.btnDownload).performClick();
        Intent pack = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePackageActivity.class.getName(), pack.getComponent().getClassName());
        // Download should open the package page, with the trick's package id, name and description
        // as string extras.
        assertEquals("102", pack.getStringExtra("package_id"));
        assertEquals("加油动图", pack.getStringExtra("package_name"));
        assertEquals("一张会动的加油图", pack.getStringExtra("package_des"));
    }

    @Test
    public void videoTrickPlaysInTheJzPlayer() throws Exception {
        final TricksDetailActivity detail = openTrick("开心小视频");
        Media.waitFor(() -> detail.findViewById(R.id.videoView) != null);
        JZVideoPlayerStandard player = detail.findViewById(R.id.videoView);
        assertEquals(server + "/files/clip.mp4", player.getCurrentUrl().toString());
        // The player should already be preparing the clip without a tap.
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        assertNull(detail.findViewById(R.id.image));
    }

    @Test
    public void unknownTrickShowsTheServersMessage() throws Exception {
        // Opened directly, with an id the stub server does not know.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TricksDetailActivity.class)
                .putExtra("id", "999").putExtra("name", "没有");
        TricksDetailActivity detail = Robolectric.buildActivity(TricksDetailActivity.class, intent).setup().get();
        // Waits for any toast to appear, then checks that it carries the server's message.
        Media.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("内容不存在", ShadowToast.getTextOfLatestToast());
        // The stub view is still present only if neither the image part nor the video part
        // replaced it.
        assertNotNull(detail.findViewById(R.id.viewStub)); // neither part was inflated
    }
}
