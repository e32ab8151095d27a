package im.weshine.stickers.post;

import static im.weshine.stickers.post.PostFixture.idle;
import static im.weshine.stickers.post.PostFixture.photo;
import static im.weshine.stickers.post.PostFixture.tapItem;
import static im.weshine.stickers.post.PostFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.stickers.ui.adapter.MediaAdapter;
import im.weshine.stickers.ui.adapter.gallery.GalleryPathAdapter;
import im.weshine.stickers.ui.dialog.UploadDialog;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;

/**
 * PostActivity as a page opens it (the bridge's postFeed): its gallery, the upload of the picks
 * to the stand-in OSS and the post the page gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class PostScreenTest {

    private WebViewActivity page;
    private JsWebView webView;
    /**
     * The post screen's own request; handing its result back to page produces the onPosted call.
     */
    private ShadowActivity.IntentForResult postRequest;
    private PostActivity post;
    private RecyclerView media;

    @Before
    public void setUp() throws Exception {
        PostFixture.setUp();
        PostFixture.logIn();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/flow/recommend");
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        webView = ((WebViewContainer) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface")).postFeed("{\"callback\":\"onPosted\"}");
        postRequest = shadowOf(page).getNextStartedActivityForResult();
        post = Robolectric.buildActivity(PostActivity.class, postRequest.intent).setup().get();
        // The post's media list; position 0 is the tile that opens the gallery.
        media = post.findViewById(R.id.recycle_view);
    }

    @After
    public void tearDown() {
        UserPrefs.logout();
    }

    @Test
    public void galleryPicksUpToTheMaximumByFolder() throws Exception {
        // Eight Camera photos, modified 1 to 8, plus two Stickers photos, modified 9 and 10: ten
        // media in all, with the Stickers pair newest.
        for (int i = 1; i <= 8; i++) {
            photo("DCIM/Camera", "c" + i + ".png", i);
        }
        File older = photo("Pictures/Stickers", "s1.png", 9);
        File newest = photo("Pictures/Stickers", "s2.png", 10);
        tapItem(media, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(post).getNextStartedActivityForResult();
        CustomGalleryActivity gallery = PostFixture.gallery(request, 10);
        RecyclerView grid = gallery.findViewById(R.id.recycle_view);
        RecyclerView folders = gallery.findViewById(R.id.recycle_view_path);
        TextView title = gallery.findViewById(R.id.text_title);
        TextView done = gallery.findViewById(R.id.btn_done);
        // The done label counts picks against a maximum of 9.
        assertEquals("完成(0/9)", done.getText().toString());

        title.performClick();
        // Three folder entries: the all-media folder first, then two folders, with Stickers at
        // position 1.
        assertEquals(3, folders.getAdapter().getItemCount());
        tapItem(folders, 1, 0);
        assertEquals("Stickers", title.getText().toString());
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        tapItem(grid, 0, R.id.imgQueue);
        tapItem(grid, 1, R.id.imgQueue);
        assertEquals("完成(2/9)", done.getText().toString());

        // In all media, newest first, positions 0 and 1 are the two Stickers photos already
        // picked; tapping positions 2 to 9 attempts eight more, but only c8 down to c2 fit, and
        // tapping c1 brings the limit toast.
        title.performClick();
        tapItem(folders, 0, 0);
        for (int position = 2; position <= 9; position++) {
            tapItem(grid, position, R.id.imgQueue);
        }
        idle();
        assertEquals("最多选择9项哟～", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(9/9)", done.getText().toString());

        PostFixture.done(post, request, gallery);
        List<CustomGalleryBean> picked = ((MediaAdapter) media.getAdapter()).getMediaList();
        assertEquals(9, picked.size());
        assertEquals(9, media.getAdapter().getItemCount());
        // Picks keep their tap order: s2, then s1, then the Camera photos from c8 to c2, so the
        // ninth pick is c2.
        assertEquals(newest.getPath(), picked.get(0).sdcardPath);
        assertEquals(older.getPath(), picked.get(1).sdcardPath);
        SimpleDraweeView thumbnail = media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgQueue);
        // The thumbnail must request the newest file, resized to 30 dp on each side.
        assertTrue(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(newest))
                .setResizeOptions(new ResizeOptions(ScreenUtils.dpToPx(30f), ScreenUtils.dpToPx(30f))).build()).build()
                .isSameImageRequest(thumbnail.getController()));
        assertTrue(picked.get(8).sdcardPath.endsWith("Camera/c2.png"));
    }

    @Test
    public void foldersSetFromAnotherThreadChangeOnTheMainThread() throws Exception {
        photo("DCIM/Camera", "a.png", 1);
        tapItem(media, 0, 0);
        CustomGalleryActivity gallery = PostFixture.gallery(shadowOf(post).getNextStartedActivityForResult(), 1);
        GalleryPathAdapter folders = (GalleryPathAdapter) ((RecyclerView) gallery.findViewById(R.id.recycle_view_path)).getAdapter();
        Thread worker = new Thread(() -> folders.setPaths(new ArrayList<>()));
        worker.start();
        worker.join();
        // One photo gives two folder entries (all media and Camera); setPaths from the worker
        // changes nothing until the main looper runs.
        assertEquals(2, folders.getItemCount());
        idle();
        assertEquals(0, folders.getItemCount());
    }

    @Test
    public void postUploadsThePicksAndHandsThePostToThePage() throws Exception {
        File first = photo("DCIM/Camera", "a.png", 1);
        File second = photo("DCIM/Camera", "b.png", 2);
        ((EditText) post.findViewById(R.id.edit_content)).setText("今天的表情");
        tapItem(media, 0, 0);
        // The gallery lists b (newer) at position 0 and a at position 1; picking 1 and then 0 puts
        // a first, matching imgs[0] below.
        PostFixture.pickFor(post, 2, 1, 0);
        post.findViewById(R.id.btn_submit).performClick();
        // The upload runs off the main thread, so the test waits for the post screen to finish
        // itself.
        waitFor(post::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // Hands the post's result to the page by hand, as the system would.
        shadowOf(page).receiveResult(postRequest.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:onPosted({"));
        // 20 is the length of "javascript:onPosted(", and the final parenthesis is dropped.
        JsonObject data = new JsonParser().parse(call.substring(20, call.length() - 1)).getAsJsonObject().getAsJsonObject("data");
        assertEquals("今天的表情", data.get("content").getAsString());
        JsonArray imgs = data.getAsJsonArray("imgs");
        assertEquals(2, imgs.size());
        assertArrayEquals(Files.readAllBytes(first.toPath()), PostFixture.read(imgs.get(0).getAsJsonObject().get("url").getAsString()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), PostFixture.read(imgs.get(1).getAsJsonObject().get("url").getAsString()));
    }

    @Test
    public void postWithoutMediaIsRefused() throws Exception {
        post.findViewById(R.id.btn_submit).performClick();
        idle();
        // Neither text nor media gives this first toast.
        assertEquals("请导入图片或视频呦~", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        ((EditText) post.findViewById(R.id.edit_content)).setText("只有文字");
        post.findViewById(R.id.btn_submit).performClick();
        idle();
        // Text alone gives a second toast; either way the screen stays open and no upload dialog
        // is shown.
        assertEquals("至少选择一个视频或一张图片哟~", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        assertNull(post.getSupportFragmentManager().findFragmentByTag("show_upload_progress"));
    }

    @Test
    public void failedUploadPostsNothing() throws Exception {
        File gone = photo("DCIM/Camera", "gone.png", 1);
        tapItem(media, 0, 0);
        PostFixture.pickFor(post, 1, 0);
        // Deleting the file after it is picked makes its upload fail at the file check.
        gone.delete();
        post.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "文件上传出错:文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
        // A failed upload leaves the screen open and dismisses the progress dialog.
        assertNull(post.getSupportFragmentManager().findFragmentByTag("show_upload_progress"));
    }

    /** The upload dialog's answer on the post screen for this one item: its JSON, or "error". */
    private String upload(CustomGalleryBean item) throws Exception {
        // A one-element array lets the anonymous callback set the answer; onCancel leaves it null.
        String[] answer = new String[1];
        UploadDialog dialog = new UploadDialog();
        dialog.setListener(new UploadDialog.UploadCallback() {
            public void onComplete(String result) {
                answer[0] = result;
            }

            public void onCancel() {
            }

            public void onError() {
                answer[0] = "error";
            }
        });
        dialog.show(post.getSupportFragmentManager(), "upload");
        dialog.startUpload(new ArrayList<>(Collections.singletonList(item)));
        // The upload answers asynchronously, so the loop waits for either onComplete or onError.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void itemWithoutAPathFailsTheUpload() throws Exception {
        // A bean with no path fails with the missing-file toast.
        assertEquals("error", upload(new CustomGalleryBean()));
        assertEquals("文件上传出错:文件不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageOfUnknownSizeThatDoesNotDecodeIsStillUploaded() throws Exception {
        // Turning off invalid image data makes Robolectric's BitmapFactory fail on bytes that are
        // not a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = photo("DCIM/Camera", "broken.png", 1);
        Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
        CustomGalleryBean item = new CustomGalleryBean();
        item.sdcardPath = broken.getPath();
        // Only the path and size are set, so the width is unknown and decoding is the only way to
        // find it.
        item.size = (int) broken.length();
        JsonArray uploaded = new JsonParser().parse(upload(item)).getAsJsonArray();
        assertEquals(1, uploaded.size());
        // The upload still succeeds, reporting a width of "0" for the image that did not decode.
        assertEquals("0", uploaded.get(0).getAsJsonObject().get("width").getAsString());
    }
}
