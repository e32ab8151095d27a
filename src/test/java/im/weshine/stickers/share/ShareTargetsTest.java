/*
 * Checks what each share target receives when sharing starts from the post viewer,
 * BigImageActivity, a web page's bridge share call, or the settings screen. Targets are reached by
 * tapping cells of the share dialog's rows; in the viewer, share-row positions 0 to 3 are QQ,
 * WeChat, timeline and QZone. WeChat and QQ exist only after Accounts.install. Their requests are
 * read back from recorded intents once idleUntil sees them. Local files handed to a target are
 * checked against ShareHelper.toShareLocalPath. The video test runs DownloadVideoService itself to
 * finish the download.
 */
package im.weshine.stickers.share;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.account.Accounts;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.image.*;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
import im.weshine.stickers.ui.service.DownloadVideoService;
import im.weshine.stickers.wxapi.WXEntryActivity;

/** Each share target, with its app absent or (WeChat, QQ) installed and receiving the request. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {

    @Before
    public void setUp() {
        Shares.setUp();
    }

    /**
     * The lambda stores into a one-element array because it cannot assign a local variable.
     * fromBundle then rebuilds the SDK request from the intent's extras.
     */
    private static SendMessageToWX.Req weChatRequest() {
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Accounts.lastWeChatRequest()) != null);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent[0].getExtras());
        return req;
    }

    /** Taps a platform of the post viewer's share dialog ("more"): QQ, WeChat, timeline, QZone. */
    private static void shareFrom(MediaBrowseActivity viewer, int platform) {
        viewer.findViewById(R.id.btn_more).performClick();
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, platform);
    }

    /** A page's share call (the bridge's share) on WebViewActivity. */
    private static WebViewActivity pageShare(String json) {
        WebViewActivity page = Accounts.page();
        Accounts.bridge(page).share(json);
        return page;
    }

    @Test
    public void weChatAbsentAsksToInstallIt() {
        // Position 1 is WeChat. A null id gives a viewer with no post id.
        shareFrom(Shares.mediaBrowser(null, Shares.url("1001.gif")), 1);
        idleUntil(() -> "请安装最新版微信".equals(ShadowToast.getTextOfLatestToast()));
        // With WeChat absent, nothing may be sent to it.
        assertNull(Accounts.lastWeChatRequest());
    }

    @Test
    public void gifGoesToAWeChatChatAsAnEmoji() {
        Accounts.install(Accounts.WECHAT);
        String url = Shares.url("1003.gif");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-item list with no index or link is enough for the WeChat button.
        BigImageActivity.start(launcher, Shares.images("{\"list\":[{\"url\":\"" + url + "\"}]}"));
        Robolectric.buildActivity(BigImageActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get()
                .findViewById(R.id.text_wechat).performClick();
        SendMessageToWX.Req req = weChatRequest();
        // A GIF sent to a chat becomes an emoji object. Its path is the local share copy of the
        // image, which must be non-empty.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXEmojiObject emoji = (WXEmojiObject) req.message.mediaObject;
        assertEquals(ShareHelper.toShareLocalPath(url), emoji.emojiPath);
        assertTrue(new File(emoji.emojiPath).length() > 0);
    }

    @Test
    public void imageGoesToTheWeChatTimeline() {
        Accounts.install(Accounts.WECHAT);
        // A PNG, unlike the GIF above, goes as an image object, here to the timeline at position
        // 2.
        String url = Shares.url("1002.png");
        shareFrom(Shares.mediaBrowser(null, url), 2);
        SendMessageToWX.Req req = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(ShareHelper.toShareLocalPath(url), ((WXImageObject) req.message.mediaObject).imagePath);
        // Feeds a failed-send answer back through WXEntryActivity; the app must show the
        // share-failed toast.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        Robolectric.buildActivity(WXEntryActivity.class, Accounts.weChatAnswer(resp)).create();
        idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageGoesToWeChatAsALink() {
        Accounts.install(Accounts.WECHAT);
        // The list names only WeChatSession, so cell 0 of the share row is WeChat. The page's
        // title and content become the message title and description.
        pageShare("{\"type\":\"web\",\"list\":[\"WeChatSession\"],\"callback\":\"onShare\",\"data\":{\"title\":\"好图\","
                + "\"content\":\"一组好图\",\"url\":\"https://m.app.example/p/1\",\"icon\":\"" + Shares.url("1001.png") + "\"}}");
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 0);
        SendMessageToWX.Req req = weChatRequest();
        assertEquals("https://m.app.example/p/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好图", req.message.title);
        assertEquals("一组好图", req.message.description);
    }

    @Test
    public void pagesOwnButtonsTakeTheirPlaceAndCallThePageBack() {
        // Two platforms plus custom buttons at indexes 0 and 3 give a row of four cells. The cell
        // at 3 is the page's "keep" button.
        WebViewActivity page = pageShare("{\"type\":\"web\",\"list\":[\"QQ\",\"WeChatSession\"],\"data\":{\"url\":\"https://m.app.example/p/1\"},"
                + "\"custom\":[{\"title\":\"复制链接\",\"index\":0,\"callback\":\"onCopy\"},{\"title\":\"收藏\",\"index\":3,\"callback\":\"onKeep\"}]}");
        RecyclerView row = Shares.shownShareDialog().findViewById(R.id.recycle_view_share);
        idle();
        assertEquals(4, row.getAdapter().getItemCount());
        assertEquals("收藏", ((TextView) row.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.text_label)).getText().toString());
        row.findViewHolderForAdapterPosition(3).itemView.performClick();
        // A custom button loads javascript:callback() into the page's web view.
        assertEquals("javascript:onKeep()", shadowOf(Accounts.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void pagesOwnButtonCallsThePageBackWithoutShareData() {
        // With no data object at all, the custom button's callback must still fire.
        WebViewActivity page = pageShare("{\"type\":\"web\",\"list\":[\"QQ\"],\"custom\":[{\"title\":\"复制链接\",\"index\":0,\"callback\":\"onCopy\"}]}");
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 0);
        assertEquals("javascript:onCopy()", shadowOf(Accounts.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void qqAndQZoneGetTheContentsFields() {
        Accounts.install(Accounts.QQ);
        String url = Shares.url("1004.gif");
        MediaBrowseActivity viewer = Shares.mediaBrowser(null, url);
        shareFrom(viewer, 0);
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(viewer)) != null);
        // The QQ share is an action_share_qq intent. Its params carry req_type 5 and the local
        // image path, which must exist on disk.
        assertEquals("action_share_qq", sent[0].getStringExtra("key_action"));
        Bundle params = sent[0].getBundleExtra("key_params");
        assertEquals(5, params.getInt("req_type"));
        assertEquals(ShareHelper.toShareLocalPath(url), params.getString("imageLocalUrl"));
        assertTrue(new File(params.getString("imageLocalUrl")).exists());

        // Sharing again from the same viewer to position 3, QZone. The earlier lastQqRequest
        // drained the QQ intent, so this wait sees only the new one.
        shareFrom(viewer, 3);
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(viewer)) != null);
        assertEquals("action_publish_qzone", sent[0].getStringExtra("key_action"));
        List<String> images = sent[0].getBundleExtra("key_params").getStringArrayList("imageUrl");
        assertEquals(ShareHelper.toShareLocalPath(url), images.get(0));
    }

    @Test
    public void appIsSharedToQqFromSettings() {
        Accounts.install(Accounts.QQ);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_share).performClick();
        // The share-app dialog is a fragment tagged share_app; idling first lets it be added and
        // its view created.
        idle();
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("share_app"))
                .getView().findViewById(R.id.btn_share_to_qq).performClick();
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(settings)) != null);
        Bundle params = sent[0].getBundleExtra("key_params");
        // The app is shared with its name as title and a target URL built from its package name.
        assertEquals("闪萌", params.getString("title"));
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=im.weshine.stickers", params.getString("targetUrl"));
    }

    @Test
    public void dingTalkAbsentAsksToInstallIt() {
        // DingTalk is reached by calling ShareHelper.share directly with a hand-built
        // ShareContent.
        ShareContent content = new ShareContent();
        content.platform = "DingTalk";
        content.type = "image";
        content.image = Shares.url("1001.gif");
        ShareHelper.share(Shares.mediaBrowser(null, content.image), content);
        idle();
        assertEquals("请安装最新版钉钉", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoIsSavedByTheDownloadService() {
        String video = Shares.url("clip.mp4");
        pageShare("{\"type\":\"image\",\"list\":[\"DownloadVideo\"],\"data\":{\"url\":\"" + Shares.url("1006.gif")
                + "\",\"videoUrl\":\"" + video + "\"}}");
        // The DownloadVideo entry sits at cell 0 of the other row.
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_other, 0);
        Intent[] started = new Intent[1];
        // Drains the services started on the application until one for DownloadVideoService shows
        // up; any other service is skipped.
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (DownloadVideoService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        // Robolectric records service starts without running them, so the service is created and
        // given its start command here.
        Robolectric.buildService(DownloadVideoService.class, started[0]).create().startCommand(0, 1);
        File saved = Shares.saved(video, ".mp4");
        // The intent names the save path: the same md5-named file in app storage that picture
        // saves use.
        assertEquals(saved.getPath(), started[0].getStringExtra("download_path"));
        // Done only once the file has the server file's full length.
        idleUntil(() -> saved.length() == Shares.serverFileLength("clip.mp4"));
    }
}
