package im.weshine.stickers.share;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.account.Apps;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.image.BigImageActivity;
import im.weshine.stickers.ui.activity.image.MediaBrowseActivity;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
import im.weshine.stickers.ui.service.DownloadVideoService;
import im.weshine.stickers.web.WebViewContainer;

/** Each share target, with its app absent or (WeChat, QQ) installed and receiving the request. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {

    @Before
    public void setUp() {
        Shares.setUp();
    }

    private static SendMessageToWX.Req weChatRequest() {
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Apps.lastWeChatRequest()) != null);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent[0].getExtras());
        return req;
    }

    private static MediaBrowseActivity browserWithDialog(String url) {
        MediaBrowseActivity viewer = Shares.mediaBrowser(null, url);
        viewer.findViewById(R.id.btn_more).performClick();
        return viewer;
    }

    /** A page's share call (the bridge's share) on WebViewActivity; the dialog it opens. */
    private static WebViewActivity pageShare(String json) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/post/detail?id=7", null);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        WebViewContainer container = (WebViewContainer) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0);
        ((JsBridge) shadowOf(container.getWebView()).getJavascriptInterface("JSInterface")).share(json);
        return page;
    }

    @Test
    public void weChatAbsentGetsTheCodesAnswer() {
        Activity viewer = Shares.mediaBrowser(null, Shares.url("1001.gif"));
        viewer.findViewById(R.id.btn_more).performClick();
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 1);
        idleUntil(() -> "请安装最新版微信".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Apps.lastWeChatRequest());
    }

    @Test
    public void gifGoesToAWeChatChatAsAnEmoji() {
        Apps.install(Apps.WECHAT);
        String url = Shares.url("1003.gif");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        BigImageActivity.start(launcher, Shares.images("{\"list\":[{\"url\":\"" + url + "\"}]}"));
        Robolectric.buildActivity(BigImageActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get()
                .findViewById(R.id.text_wechat).performClick();
        SendMessageToWX.Req req = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXEmojiObject emoji = (WXEmojiObject) req.message.mediaObject;
        assertEquals(ShareHelper.toShareLink(url), emoji.emojiPath);
        assertTrue(new File(emoji.emojiPath).length() > 0);
    }

    @Test
    public void imageGoesToTheWeChatTimeline() {
        Apps.install(Apps.WECHAT);
        String url = Shares.url("1002.png");
        browserWithDialog(url);
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 2);
        SendMessageToWX.Req req = weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(ShareHelper.toShareLink(url), ((WXImageObject) req.message.mediaObject).imagePath);
    }

    @Test
    public void pageGoesToWeChatAsALink() {
        Apps.install(Apps.WECHAT);
        pageShare("{\"type\":\"web\",\"list\":[\"WeChatSession\"],\"callback\":\"onShare\",\"data\":{\"title\":\"好图\","
                + "\"content\":\"一组好图\",\"url\":\"https://m.app.example/p/1\",\"icon\":\"" + Shares.url("1001.png") + "\"}}");
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 0);
        SendMessageToWX.Req req = weChatRequest();
        assertEquals("https://m.app.example/p/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好图", req.message.title);
        assertEquals("一组好图", req.message.description);
    }

    @Test
    public void qqAndQZoneGetTheContentsFields() {
        Apps.install(Apps.QQ);
        String url = Shares.url("1004.gif");
        MediaBrowseActivity viewer = browserWithDialog(url);
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 0);
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(viewer)) != null);
        assertEquals("action_share_qq", sent[0].getStringExtra("key_action"));
        Bundle params = sent[0].getBundleExtra("key_params");
        assertEquals(5, params.getInt("req_type"));
        assertEquals(ShareHelper.toShareLink(url), params.getString("imageLocalUrl"));
        assertTrue(new File(params.getString("imageLocalUrl")).exists());

        viewer.findViewById(R.id.btn_more).performClick();
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_share, 3);
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(viewer)) != null);
        assertEquals("action_publish_qzone", sent[0].getStringExtra("key_action"));
        List<String> images = sent[0].getBundleExtra("key_params").getStringArrayList("imageUrl");
        assertEquals(ShareHelper.toShareLink(url), images.get(0));
    }

    @Test
    public void appIsSharedToQqFromSettings() {
        Apps.install(Apps.QQ);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_share).performClick();
        idle();
        ((android.support.v4.app.DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("share_app"))
                .getView().findViewById(R.id.btn_share_to_qq).performClick();
        Intent[] sent = new Intent[1];
        idleUntil(() -> (sent[0] = Shares.lastQqRequest(settings)) != null);
        Bundle params = sent[0].getBundleExtra("key_params");
        assertEquals("闪萌", params.getString("title"));
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=im.weshine.stickers", params.getString("targetUrl"));
    }

    @Test
    public void dingTalkAbsentGetsTheCodesAnswer() {
        ShareContent content = new ShareContent();
        content.platform = "DingTalk";
        content.type = "image";
        content.image = Shares.url("1001.gif");
        ShareHelper.share(Shares.mediaBrowser(null, content.image), content);
        idle();
        assertEquals("请安装最新版钉钉", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoIsSavedByTheDownloadService() throws Exception {
        String video = Shares.url("clip.mp4");
        pageShare("{\"type\":\"image\",\"list\":[\"DownloadVideo\"],\"data\":{\"url\":\"" + Shares.url("1006.gif")
                + "\",\"videoUrl\":\"" + video + "\"}}");
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_other, 0);
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(DownloadVideoService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(DownloadVideoService.class, started[0]).create().startCommand(0, 1);
        File saved = Shares.saved(video, ".mp4");
        assertEquals(saved.getPath(), started[0].getStringExtra("download_path"));
        idleUntil(() -> saved.length() == Shares.serverFileLength("clip.mp4"));
    }
}
