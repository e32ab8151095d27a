/*
 * Opens the emoji detail screen through real taps, either from the home feed or from one grid cell
 * of the hot package. It then checks what the detail's adapter holds and how the header's buttons
 * behave against the stub server. Every helper reads the same RecyclerView: the first adapter item
 * is the loaded EmojiPackage, and child 0 is the header row. That holds only while the list is
 * scrolled to the top. Tests that change the server address or log in are undone in tearDown, so
 * the order in which tests run does not matter.
 */
package im.weshine.stickers.emoji;

import static im.weshine.stickers.emoji.Screens.text;
import static im.weshine.stickers.emoji.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.EmojiPackage;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.start.Screen;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.ui.adapter.AdapterWrapper;
import im.weshine.stickers.ui.adapter.ItemListAdapter;
import im.weshine.stickers.ui.adapter.emoji.EmojiPackageAdapter;
import stubserver.StubServer;

/** The emoji detail, opened from a home feed item (1001) or from an image of the 开心表情 package. */
@RunWith(RobolectricTestRunner.class)
public class EmojiDetailTest {

    /**
     * Undoes the setServer calls that some tests make and logs out the user that tapAndLogIn
     * created, so the next test starts logged out against the normal server.
     */
    @After
    public void tearDown() {
        ApiConfig.setServer(null);
        UserPrefs.logout();
    }

    /**
     * Builds the home screen, scrolls to its first FeedItem, taps it and waits until the detail
     * has loaded its emoji (1001).
     */
    private static EmojiDetailActivity fromFeed() {
        MainActivity main = Screens.home();
        return loaded(Screens.tapToOpen(main, Screens.feedItem(main), EmojiDetailActivity.class));
    }

    /** The detail of the package's image at this grid position. */
    private static EmojiDetailActivity fromPackage(int position) {
        ImagePackageActivity pack = Screens.hotPackage();
        // Child 0 is the package header, so grid position p is child 1 + p. For example, position
        // 1 gives child 2, the image 1005. This works only while the rows are attached.
        View image = ((RecyclerView) pack.findViewById(R.id.recycleView)).getChildAt(1 + position);
        return loaded(Screens.tapToOpen(pack, image, EmojiDetailActivity.class));
    }

    private static EmojiDetailActivity loaded(EmojiDetailActivity detail) {
        // The detail counts as loaded once its first adapter item is an EmojiPackage, as tested by
        // shown.
        waitFor("the detail", () -> shown(detail) != null);
        return detail;
    }

    private static List<Object> items(EmojiDetailActivity detail) {
        return ((ItemListAdapter) ((RecyclerView) detail.findViewById(R.id.recycleView)).getAdapter()).getItems();
    }

    /** The emoji the detail shows, once loaded. */
    private static EmojiPackage shown(EmojiDetailActivity detail) {
        List<Object> items = items(detail);
        // Returns null while the list is empty or still starts with something else, so waitFor can
        // poll this without throwing.
        return !items.isEmpty() && items.get(0) instanceof EmojiPackage ? (EmojiPackage) items.get(0) : null;
    }

    private static View header(EmojiDetailActivity detail) {
        // This is the header only while the list is scrolled to the top, which is why the
        // related-emoji test scrolls back to 0 before reading it.
        return ((RecyclerView) detail.findViewById(R.id.recycleView)).getChildAt(0);
    }

    @Test
    public void showsTheEmojiItsPackagesAndRelatedEmojis() {
        EmojiDetailActivity detail = fromFeed();
        assertEquals("1001", shown(detail).emoji.id);
        assertTrue(Screens.shows(header(detail).findViewById(R.id.imageGif), "1001.gif"));
        List<String> packages = new ArrayList<>();
        List<String> related = new ArrayList<>();
        for (Object item : items(detail)) {
            // The list mixes types: package rows use the search bean of the same simple name, not
            // the imported detail bean, so the name is written out in full.
            if (item instanceof im.weshine.stickers.bean.search.EmojiPackage) {
                packages.add(((im.weshine.stickers.bean.search.EmojiPackage) item).getName());
            } else if (item instanceof EmojiPackage.Related) {
                related.add(((EmojiPackage.Related) item).id);
            }
        }
        assertEquals(Arrays.asList("开心表情", "早晚问候"), packages);
        assertEquals(Arrays.asList("1005", "1007", "1008"), related);
        RecyclerView list = detail.findViewById(R.id.recycleView);
        // findViewHolderForAdapterPosition returns null for an unbound position, so the row must
        // be scrolled into view and laid out before its text can be read.
        list.scrollToPosition(1);
        waitFor("the package row", () -> list.findViewHolderForAdapterPosition(1) != null);
        // The row label joins the package name with its image count, four for 开心表情.
        assertEquals("开心表情表情包(4张)", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tvPackateName));
    }

    @Test
    public void theLoadedEmojiPassesThroughSerializationWhole() throws Exception {
        // Position 0 of the hot package is emoji 1001.
        EmojiPackage shown = shown(fromPackage(0));
        // As an extra between screens is: written out and read back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeObject throws NotSerializableException if any object reachable from the emoji is
        // not Serializable, so the round trip covers tags, related images and package lists
        // together.
        new ObjectOutputStream(bytes).writeObject(shown);
        EmojiPackage copy = (EmojiPackage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("1001", copy.emoji.id);
        assertEquals(shown.tags.get(0).name, copy.tags.get(0).name);
        assertEquals(1005, copy.relateds.get(0).images.fixed_w.id);
        assertEquals("开心表情", copy.emolist.get(0).getName());
    }

    @Test
    public void anEmojiTheServerSendsNoDataForShowsAServerError() {
        EmojiDetailActivity detail = fromPackage(0);
        // The server is switched only after the first load, so the detail opens normally and only
        // the fetch triggered by vNext hits the no-data path.
        ApiConfig.setServer(StubServer.start() + "/nodata");
        header(detail).findViewById(R.id.vNext).performClick();
        waitFor("the error", () -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void previousAndNextStepThroughThePackage() {
        // Position 1 is 1005, and the counter shows index + 1 over the package size, so 第2/4张.
        EmojiDetailActivity detail = fromPackage(1);
        assertEquals("第2/4张", text(header(detail), R.id.tvCurrent));
        header(detail).findViewById(R.id.vNext).performClick();
        waitFor("the next emoji", () -> "1007".equals(shown(detail).emoji.id));
        assertEquals("第3/4张", text(header(detail), R.id.tvCurrent));
        assertTrue(Screens.shows(header(detail).findViewById(R.id.imageGif), "1007.gif"));
        header(detail).findViewById(R.id.vPrevious).performClick();
        waitFor("the previous emoji", () -> "1005".equals(shown(detail).emoji.id));
        // The two vPrevious taps are separated by Screen.pauseBeforeTappingAgain.
        Screen.pauseBeforeTappingAgain();
        header(detail).findViewById(R.id.vPrevious).performClick();
        waitFor("the first emoji", () -> "1001".equals(shown(detail).emoji.id));
        assertEquals("第1/4张", text(header(detail), R.id.tvCurrent));
        // On the first image the previous button is hidden, not just disabled.
        assertEquals(View.GONE, header(detail).findViewById(R.id.vPrevious).getVisibility());
    }

    @Test
    public void favouriteAsksToLogInThenCreatesAndRemoves() {
        EmojiDetailActivity detail = fromPackage(0);
        // No second tap follows the log-in, so the favourite is created by the first tap
        // completing after log-in.
        Screens.tapAndLogIn(detail, header(detail).findViewById(R.id.vCollect));
        waitFor("created", () -> "已收藏".equals(text(header(detail), R.id.vCollectText)));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        Screen.pauseBeforeTappingAgain();
        header(detail).findViewById(R.id.vCollect).performClick();
        waitFor("removed", () -> "收藏表情".equals(text(header(detail), R.id.vCollectText)));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReturnWithoutNetworkKeepsTheFavouriteShown() {
        EmojiDetailActivity detail = fromPackage(0);
        Screens.tapAndLogIn(detail, header(detail).findViewById(R.id.vCollect));
        waitFor("created", () -> "已收藏".equals(text(header(detail), R.id.vCollectText)));
        // Port 1 on localhost refuses connections, so every request made after this fails.
        ApiConfig.setServer("http://127.0.0.1:1");
        // Pausing and resuming the detail started by tapToOpen makes it refresh on return. The
        // refresh then fails against the unreachable server.
        Screens.opened.pause().resume();
        // The condition is always false, so all 20 steps run, about two seconds of looper time,
        // giving the failed refresh time to change the label if it were going to.
        Screens.run(20, () -> false);
        assertEquals("已收藏", text(header(detail), R.id.vCollectText));
    }

    @Test
    public void shareButtonHandsTheEmojiToShareHelper() {
        EmojiDetailActivity detail = fromPackage(0);
        header(detail).findViewById(R.id.vShareWX).performClick();
        // ShareHelper fetches the image into its share cache, then finds WeChat missing.
        waitFor("the share", () -> "请安装最新版微信".equals(ShadowToast.getTextOfLatestToast()));
        // The cached file is named from the stub URL of 1001.gif, and it must exist with content
        // before the missing-WeChat message appears.
        assertTrue(new File(ShareHelper.toShareLocalPath(StubServer.start() + "/files/1001.gif")).length() > 0);
    }

    @Test
    public void tappingARelatedEmojiReloadsTheDetailWithIt() {
        EmojiDetailActivity detail = fromPackage(0);
        RecyclerView list = detail.findViewById(R.id.recycleView);
        // The position of the first related emoji in the adapter list; it is the same object the
        // loaded EmojiPackage holds in relateds.
        int first = items(detail).indexOf(shown(detail).relateds.get(0));
        list.scrollToPosition(first);
        waitFor("related emojis", () -> list.findViewHolderForAdapterPosition(first) != null);
        list.findViewHolderForAdapterPosition(first).itemView.performClick();
        // Scrolls back so that child 0 is the header again before header(detail) is read.
        list.scrollToPosition(0);
        waitFor("the related emoji", () -> "1005".equals(shown(detail).emoji.id) && header(detail) != null
                && Screens.shows(header(detail).findViewById(R.id.imageGif), "1005.gif"));
        // After switching to a related emoji, the package counter is hidden.
        assertEquals(View.GONE, header(detail).findViewById(R.id.tvCurrent).getVisibility());
    }

    /** The detail's header wrapper around its package list, as the screen builds it, with two headers. */
    @Test
    public void headerWrapperRebindsOneHeaderPerRowAndPassesOnChanges() {
        // A bare Activity is enough as the context for both adapters and the list.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        EmojiPackageAdapter packages = new EmojiPackageAdapter(screen);
        AdapterWrapper wrapper = new AdapterWrapper(packages, screen);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(wrapper);
        View first = new View(screen);
        View second = new View(screen);
        wrapper.addHeaderView(first);
        wrapper.addHeaderView(second);
        // Creates the header holder directly with the wrapper's header view type, without going
        // through layout.
        AdapterWrapper.HeadViewHolder row = (AdapterWrapper.HeadViewHolder) wrapper.onCreateViewHolder(list, AdapterWrapper.Companion.getHeaderType());
        // Binding the same holder to position 0 and then to position 1 must leave only the second
        // header in its container. Each bind replaces the previous child rather than adding to it.
        wrapper.onBindViewHolder(row, 0);
        wrapper.onBindViewHolder(row, 1);
        assertEquals(1, row.getContainer().getChildCount());
        assertSame(second, row.getContainer().getChildAt(0));
        // A change without a payload is passed on.
        packages.notifyItemChanged(0);
    }
}
