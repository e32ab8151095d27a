/*
 * Opens the 开心表情 package from the home feed's hot packages and checks the header, the image grid,
 * favouriting, the download-all action and image taps against the stub server. The header is child
 * 0 of the grid and the images follow in the order of IMAGES. Favourite tests log in through
 * Screens.tapAndLogIn, and tearDown logs out and restores the server afterwards.
 */
package im.weshine.stickers.emoji;

import static im.weshine.stickers.emoji.Screens.text;
import static im.weshine.stickers.emoji.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.start.Screen;
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.viewmodle.EmojiListViewModel;
import stubserver.StubServer;

/** The emoji package screen, opened from the home feed's hot packages (开心表情). */
@RunWith(RobolectricTestRunner.class)
public class ImagePackageTest {

    /**
     * The package's images in grid order. The same order must come back in the ids extra passed to
     * the detail screen.
     */
    private static final String[] IMAGES = {"1001", "1005", "1007", "1008"};

    @After
    public void tearDown() {
        ApiConfig.setServer(null);
        UserPrefs.logout();
    }

    /**
     * Child 0 of the grid is the header only while the grid is scrolled to the top.
     */
    private static View header(ImagePackageActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycleView)).getChildAt(0);
    }

    @Test
    public void opensWithHeaderAndImageGrid() {
        ImagePackageActivity screen = Screens.hotPackage();
        RecyclerView grid = screen.findViewById(R.id.recycleView);
        assertEquals("开心表情", text(screen.getWindow().getDecorView(), R.id.textTitle));
        assertEquals("开心表情", text(header(screen), R.id.tvTitleHead));
        // The spaces around 收藏 are part of the label, so the exact string is compared.
        assertEquals(" 收藏 ", text(header(screen), R.id.vCollect));
        // One header row plus one row per image gives 5.
        assertEquals(1 + IMAGES.length, grid.getAdapter().getItemCount());
        // Child 1 is the first image, so child 2 is the second, 1005.
        assertTrue(Screens.shows(grid.getChildAt(2).findViewById(R.id.ivImage), "1005.png"));
    }

    @Test
    public void favouriteAsksToLogInThenCreatesAndRemoves() {
        ImagePackageActivity screen = Screens.hotPackage();
        Screens.tapAndLogIn(screen, header(screen).findViewById(R.id.vCollect));
        waitFor("created", () -> "已收藏".equals(text(header(screen), R.id.vCollect)));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        Screen.pauseBeforeTappingAgain();
        header(screen).findViewById(R.id.vCollect).performClick();
        waitFor("removed", () -> " 收藏 ".equals(text(header(screen), R.id.vCollect)));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningShowsTheStateTheServerKeepsAndKeepsItOffline() {
        ImagePackageActivity screen = Screens.hotPackage();
        Screens.tapAndLogIn(screen, header(screen).findViewById(R.id.vCollect));
        waitFor("created", () -> "已收藏".equals(text(header(screen), R.id.vCollect)));
        // Away from the screen, the package is removed elsewhere (the favourites page).
        Screens.opened.pause();
        Exception[] removed = new Exception[1];
        // Posts the favorite/remove request for package 101 while the screen is paused, standing
        // in for a removal made from another page.
        new HttpRequest<Object>().addFormField("ids", "101").addFormField("fav_type", "emotion").setMethod("POST")
                .setUrl(new SignedUrlBuilder("https://api.example/v3.0/favorite/remove").addAuthParams().buildSignedUrl())
                .setCallback(new HttpRequest.Callback<Object>() {
                    // Success is stored as an Exception whose message is "ok", so one array slot
                    // holds either outcome and the assertion below can tell them apart.
                    public void onSuccess(Object data, BaseBean.Pagination p) {
                        removed[0] = new Exception("ok");
                    }

                    public void onError(Exception e) {
                        removed[0] = e;
                    }
                }).execute();
        waitFor("removed elsewhere", () -> removed[0] != null);
        assertEquals("ok", removed[0].getMessage());
        Screens.opened.resume();
        // After resume the label must follow the server's state, not the state the screen showed
        // before it was paused.
        waitFor("state on return", () -> " 收藏 ".equals(text(header(screen), R.id.vCollect)));
        // A return without network keeps the state shown.
        ApiConfig.setServer("http://127.0.0.1:1");
        Screens.opened.pause().resume();
        // The condition never holds, so all 20 steps run, giving a failed refresh time to change
        // the label.
        Screens.run(20, () -> false);
        assertEquals(" 收藏 ", text(header(screen), R.id.vCollect));
    }

    @Test
    public void pagingOnWhileAnImageFavouriteIsPendingMovesOn() {
        ImagePackageActivity screen = Screens.hotPackage();
        Screens.tapAndLogIn(screen, header(screen).findViewById(R.id.vCollect));
        waitFor("created", () -> "已收藏".equals(text(header(screen), R.id.vCollect)));
        // As the package's big-image pager does: favour the image shown, then page to the next.
        EmojiListViewModel model = ViewModelProviders.of(screen).get(EmojiListViewModel.class);
        // The toggle is left pending and the position is changed at once, without waiting for the
        // server. The position must still move to 1.
        model.toggleFavorite(1);
        model.selectPosition(1);
        assertEquals(1, (int) model.getPosition().getValue());
    }

    @Test
    public void downloadAllSavesEveryImageIntoTheStorageFolder() {
        ImagePackageActivity screen = Screens.hotPackage();
        header(screen).findViewById(R.id.vDownloadAll).performClick();
        waitFor("downloads", () -> "表情包\"开心表情\"下载完成".equals(ShadowToast.getTextOfLatestToast()));
        TreeSet<String> expected = new TreeSet<>();
        for (String id : IMAGES) {
            // Expected file names are the md5 of each stub image URL plus ".gif". The TreeSet
            // compares them without regard to the order folder.list() returns.
            expected.add(DeviceUtils.md5(StubServer.start() + "/files/" + id + ".gif") + ".gif");
        }
        File folder = new File(AppConfig.appStorageDir, "开心表情");
        assertEquals(expected, new TreeSet<>(Arrays.asList(folder.list())));
        // expected.first() is the smallest name, so this checks one downloaded file for content.
        assertTrue(new File(folder, expected.first()).length() > 0);
    }

    @Test
    public void tappingAnImageOpensItsDetailAtThatPosition() {
        // Child 3 is the image at position 2 (1007), since child 0 is the header.
        ImagePackageActivity screen = Screens.hotPackage();
        ((RecyclerView) screen.findViewById(R.id.recycleView)).getChildAt(3).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmojiDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(EmojiDetailActivity.Companion.getPositionKey(), -1));
        // The whole package is passed as ids, so the detail can page through it from position 2.
        assertArrayEquals(IMAGES, intent.getStringArrayListExtra(EmojiDetailActivity.Companion.getIdsKey()).toArray());
    }
}
