/*
 * Turns a ShareContent into a WeChat, QQ, Qzone or DingTalk SDK request, a save into the storage
 * folder, or a report dialog, all through static methods. share is the entry point. It records a
 * stats event and handles the platforms that need no local file. It then makes sure the image
 * exists in the share cache, copying it from Fresco's disk cache or downloading it, before
 * dispatchByPlatform picks the sender. Cached files live under imageCacheDir/share/ and are named
 * by the MD5 of their URL, as computed by toShareLocalPath, which the WeChat, QQ and save paths
 * reuse to find them. The SDK clients and the QQ result listener are lazily created static fields
 * that all calls share.
 */
package im.weshine.stickers.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.cache.CacheUtils;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.dialog.ReportDialog;
import im.weshine.stickers.ui.service.DownloadVideoService;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class ShareHelper {

    /**
     * Shared QQ and Qzone result listener. It is built just before a send when it is null, and it
     * sets itself back to null in each of its callbacks, so the next send builds a new one.
     */
    public static IUiListener qqListener;
    /**
     * Filled by getTencent on first use and then reused. The QQ and Qzone senders call getTencent
     * first and then read this field directly.
     */
    private static Tencent tencent;
    /**
     * Filled by getWxApi. shareToWeChat and shareMiniProgram call getWxApi once and then read this
     * field directly, which relies on that call having just filled it.
     */
    private static IWXAPI wxApi;

    /**
     * Creates the client with the application context on the first call, then returns the cached
     * instance.
     */
    public static Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", GifApplication.getInstance());
        }
        return tencent;
    }

    /**
     * The url parameter of the deep link is already percent-encoded, and the id is appended as
     * given at its end. Any exception from startActivity, such as no app handling the link, shows
     * the install toast and returns false.
     */
    public static boolean openQqQrCode(Activity activity, String id) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + "http%3A%2F%2Fqm.qq" +
                ".com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + id));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showToast("请安装最新版qq");
            return false;
        }
        return true;
    }

    /**
     * Creates and registers the client on the first call; later calls return the same instance.
     */
    public static IWXAPI getWxApi() {
        if (wxApi == null) {
            initWxApi();
        }
        return wxApi;
    }

    /**
     * Creation and registration happen together, so getWxApi never hands out a client that has not
     * been registered with the app id.
     */
    private static void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(GifApplication.getInstance(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * The timeline scene is chosen only when platform is exactly WeChatTimeline; any other string
     * sends to a chat session. platform is non-null here because share returns early on an empty
     * one. The message is then built around the share-cache path of the image.
     */
    private static void shareToWeChat(final ShareContent shareContent) {
        if (getWxApi() != null && wxApi.isWXAppInstalled()) {

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.scene = shareContent.platform.equals("WeChatTimeline") ? SendMessageToWX.Req
                    .WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            String shareLocalPath = toShareLocalPath(shareContent.image);
            sendWeChatMessage(shareLocalPath, shareContent, req);
        } else {
            ToastUtils.showToast("请安装最新版微信");
        }
    }

    /**
     * Opens the mini program instead of sending a message. With a reportId, the page path is the
     * start_sp_pages_detail string formatted with the reportId and the package name; without one,
     * no path is set.
     */
    private static void shareMiniProgram(ShareContent shareContent) {
        if (getWxApi() != null && wxApi.isWXAppInstalled()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
            if (!TextUtils.isEmpty(shareContent.reportId)) {
                req.path = String.format(GifApplication.getInstance().getString(R.string.start_sp_pages_detail), shareContent.reportId, GifApplication
                        .getInstance().getPackageName());
            }
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            wxApi.sendReq(req);
        } else {
            ToastUtils.showToast("请安装最新版微信");
        }
    }

    /**
     * Same request as shareMiniProgram, but the caller supplies a ready page path; an empty path
     * leaves req.path unset.
     */
    public static void launchMiniProgram(String startPagesPath) {

        if (getWxApi() != null && wxApi.isWXAppInstalled()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
            if (!TextUtils.isEmpty(startPagesPath)) {
                req.path = startPagesPath;
            }
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            getWxApi().sendReq(req);
        } else {
            ToastUtils.showToast("请安装最新版微信");
        }
    }

    public static String toShareLocalPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            StringBuffer shareLocalPath = new StringBuffer(AppConfig.imageCacheDir);
            shareLocalPath.append("/share/");
            shareLocalPath.append(DeviceUtils.md5(url));
            // 本地缓存路径不带扩展名
            return shareLocalPath.toString();
        }
        return url;

    }

    // 获取url后缀（如果有）
    private static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return ".gif";
        }
        // Only the last path segment is searched, so dots in host or folder names are ignored. A
        // segment with no dot gets .gif.
        if (url.contains("/")) {
            url = url.substring(url.lastIndexOf('/'));
        }
        if (url.contains(".")) {
            String ext = url.substring(url.lastIndexOf('.'));
            // The pattern accepts one leading character followed by word characters only. Example:
            // /pic.gif!w200?x=1 yields .gif!w200?x=1, which fails the pattern and is cut at '!' to
            // .gif. The '?' and '|' cuts then run on the already shortened string.
            if (!ext.matches("^.\\w+$")) {
                if (ext.contains("!")) {
                    ext = ext.substring(0, ext.indexOf('!'));
                }
                if (ext.contains("?")) {
                    ext = ext.substring(0, ext.indexOf('?'));
                }
                if (ext.contains("|")) {
                    ext = ext.substring(0, ext.indexOf('|'));
                }
            }
            return ext;
        } else {
            return ".gif";
        }
    }


    /**
     * localPath is the path already resolved by toShareLocalPath. shareContent.image is still read
     * to choose the message kind.
     */
    private static void sendWeChatMessage(String localPath, ShareContent shareContent, SendMessageToWX
            .Req req) {
        WXMediaMessage msg;
        // The image branch decides between emoji and image from the original image string, while
        // the file the message points to is localPath.
        switch (shareContent.type) {
            case "image": {

                WXMediaMessage.IMediaObject imgObj;
                // 非朋友圈且为gif（或无图片地址）时按表情分享，否则按图片分享
                if (!"WeChatTimeline".equals(shareContent.platform) && (shareContent.image ==
                        null || shareContent.image.contains(".gif"))) {
                    imgObj = new WXEmojiObject();
                    ((WXEmojiObject) imgObj).setEmojiPath(localPath);
                } else {
                    imgObj = new WXImageObject();
                    ((WXImageObject) imgObj).setImagePath(localPath);
                }
                msg = new WXMediaMessage(imgObj);
            }
            break;
            // web and app both share the link as a webpage, using 闪萌 for an empty title or
            // description.
            case "web":
            case "app": {
                WXWebpageObject webpage = new WXWebpageObject(shareContent.link);
                msg = new WXMediaMessage(webpage);
                msg.title = TextUtils.isEmpty(shareContent.title) ? "闪萌" : shareContent.title;
                msg.description = TextUtils.isEmpty(shareContent.description) ? "闪萌" : shareContent
                        .description;
            }
            break;
            // Any other type sends an image object with no path set.
            default: {
                WXImageObject imgObj = new WXImageObject();
                msg = new WXMediaMessage(imgObj);
            }
        }
        // Set before sendReq, so the success, failure and cancel toasts are in place when a result
        // is reported.
        WXEntryActivity.setCallback(new WXEntryActivity.WXEntryCallback() {
            @Override
            public void onSuccess(String code) {
                ToastUtils.showToast("分享成功");
            }

            @Override
            public void onFailure() {
                ToastUtils.showToast("分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(GifApplication.getInstance().getResources().getString(R.string
                        .cancel_share));
            }
        });
        // The thumbnail is decoded again from the share-cache path of shareContent.image, not from
        // the localPath argument, and scaled to 100 by 100 pixels.
        msg.setThumbImage(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(toShareLocalPath(shareContent.image)), 100, 100));
        req.message = msg;
        getWxApi().sendReq(req);
    }

    /**
     * Publishes the cached image as a one-item imageUrl list with req_type 3. The SDK call is
     * passed to ThreadUtils.runOnMainThread inside a ThrowingRunnable, which prints any Exception
     * instead of rethrowing it.
     */
    private static void shareImageToQzone(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencent == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        Bundle params = new Bundle();
        String localPath = toShareLocalPath(shareContent.image);
        ArrayList<String> list = new ArrayList<>();
        list.add(localPath);
        params.putInt("req_type", 3);
        params.putStringArrayList("imageUrl", list);
        params.putString("appName", activity.getResources().getString(R
                .string.app_name));
        // The listener is created right before use because each of its callbacks resets the field
        // to null.
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                tencent.publishToQzone(activity, params, qqListener);
            }
        });
    }

    /**
     * Only web and app types fill the bundle: title and summary default to 闪萌, and targetUrl falls
     * back to the image URL when link is empty. Other types send an empty bundle.
     */
    private static void shareToQzone(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencent == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        Bundle params = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        // Video content sends the share-cache cover file; anything else sends the remote image
        // URL. This check ignores case, unlike the exact check in shareToQQ.
        if ("video".equalsIgnoreCase(shareContent.contentType)) {
            list.add(toShareLocalPath(shareContent.image));
        } else {
            list.add(shareContent.image);
        }
        switch (shareContent.type) {
            case "web":
            case "app":
                params.putInt("req_type", 1);
                params.putStringArrayList("imageUrl", list);
                params.putString("title", TextUtils.isEmpty(shareContent.title) ? "闪萌" : shareContent.title);
                params.putString("summary", TextUtils.isEmpty(shareContent.description) ? "闪萌" : shareContent.description);
                params.putString("targetUrl", TextUtils.isEmpty(shareContent.link) ? shareContent.image : shareContent.link);
                params.putString("appName", GifApplication.getInstance().getResources().getString(R.string.app_name));
                break;
            default:
                break;
        }
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                tencent.shareToQzone(activity, params, qqListener);
            }
        });
    }

    /**
     * Each callback shows its toast and then clears the shared field, so the null checks before
     * the next QQ or Qzone send create a fresh listener.
     */
    private static void initQqListener() {
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtils.showToast("分享成功");
                qqListener = null;
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.showToast("分享失败");
                qqListener = null;
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(GifApplication.getInstance().getResources().getString(R.string
                        .cancel_share));
                qqListener = null;
            }
        };
    }

    /**
     * Builds the bundle by type. image sends the cached file as imageLocalUrl with req_type 5. web
     * uses req_type 1 with 闪萌 defaults, a link that falls back to the image URL, and cflag 404.
     * app passes title, summary, link and image unchanged. Any other type sends an empty bundle.
     */
    public static void shareToQQ(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencent == null) {
            ToastUtils.showToast("请安装最新版qq");
            return;
        }
        Bundle params = new Bundle();
        String localPath = toShareLocalPath(shareContent.image);
        switch (shareContent.type) {
            case "image":
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl", localPath);
                params.putString("appName", activity.getResources().getString
                        (R.string.app_name));
                break;
            case "web":
                params.putInt("req_type", 1);
                params.putString("title", TextUtils.isEmpty(shareContent.title) ? "闪萌" :
                        shareContent.title);
                params.putString("summary", TextUtils.isEmpty
                        (shareContent.description) ? "闪萌" : shareContent.description);
                params.putString("targetUrl", TextUtils.isEmpty
                        (shareContent.link) ? shareContent.image : shareContent.link);
                // A video web share sends the cached cover file; other web shares send the remote
                // image URL.
                if ("video".equals(shareContent.contentType)) {
                    params.putString("imageLocalUrl", toShareLocalPath(shareContent.image));
                } else {
                    params.putString("imageUrl", shareContent.image);
                }
                params.putString("appName", activity.getResources()
                        .getString(R.string.app_name));
                params.putInt("cflag", 404);
                break;
            case "app":
                params.putInt("req_type", 1);
                params.putString("title", shareContent.title);
                params.putString("summary", shareContent.description);
                params.putString("targetUrl", shareContent.link);
                params.putString("imageUrl", shareContent.image);
                params.putString("appName", activity.getResources()
                        .getString(R.string.app_name));
                break;
            default:
                break;
        }
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                tencent.shareToQQ(activity, params, qqListener);
            }
        });
    }

    // 微博分享未实现
    private static void shareToWeibo(Activity activity, ShareContent shareContent) {
    }

    /**
     * Returns at once on an empty platform; otherwise it logs a stats event and tests platforms in
     * a fixed order. small_program and DingTalk come first, then the video saves, then report, and
     * last every platform that needs the image as a local file.
     */
    public static void share(final Activity activity, final ShareContent shareContent) {
        if (TextUtils.isEmpty(shareContent.platform)) {
            return;
        }
        // 统计
        Properties properties = new Properties();
        // type must be non-null here, because Properties rejects null values. A content without a
        // link (an image from the viewer) is recorded with an empty one.
        properties.setProperty("shareMethodType", shareContent.platform);
        properties.setProperty("shareContentType", shareContent.type);
        properties.setProperty("shareContent", shareContent.link == null ? "" : shareContent.link);
        StatService.trackCustomKVEvent(GifApplication.getInstance(), "分享", properties);

        // The mini program and DingTalk are handled before the file check because neither reads a
        // local copy; DingTalk sends remote URLs.
        if ("small_program".equals(shareContent.platform)) {
            shareMiniProgram(shareContent);
            return;
        }

        if (shareContent.platform.equals("DingTalk")) {
            shareToDingTalk(activity, shareContent);
            return;
        }

        // store with a videoUrl saves the video. store without one falls through to the file check
        // and ends in downloadImage through dispatchByPlatform.
        if (shareContent.platform.equals("StoreVideo") || (shareContent.platform.equals("store")
                && !TextUtils.isEmpty(shareContent.videoUrl))) {
            downloadVideo(activity, shareContent);
            return;
        }

        // report always returns here, and does nothing when there is no reportId. A missing or
        // whitespace-only token asks for login first, and only on a BaseActivity, whose support
        // FragmentManager the dialog needs. After a successful login, the ReportDialog is shown on
        // the main thread.
        if (shareContent.platform.equals("report")) {
            if (!TextUtils.isEmpty(shareContent.reportId)) {
                String accessToken = UserPrefs.getAccessToken();
                if (accessToken == null || accessToken.trim().isEmpty()) {
                    // 未登录，执行登录
                    if (activity instanceof BaseActivity) {
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.setCallback(new LoginDialog.LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                    @Override
                                    protected void execute() {
                                        ReportDialog dialog = new ReportDialog(activity);
                                        dialog.setModularId(shareContent.reportId);
                                        dialog.show();
                                    }
                                });

                            }

                            @Override
                            public void onLoginFailure() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        loginDialog.show(
                                ((BaseActivity) activity).getSupportFragmentManager(), "report_login");
                    }
                } else {
                    ReportDialog dialog = new ReportDialog(activity);
                    dialog.setModularId(shareContent.reportId);
                    dialog.show();
                }
            }
            return;
        }

        // An empty image gives a null path, so nothing is shared and no toast is shown. A readable
        // cached copy is dispatched at once; otherwise shareImageWithCache fetches it first.
        String shareLocalPath = toShareLocalPath(shareContent.image);
        if (!TextUtils.isEmpty(shareLocalPath)) {
            File shareFile = new File(shareLocalPath);
            if (shareFile.exists() && shareFile.isFile() && shareFile.canRead()) {
                // 本地缓存文件存在
                dispatchByPlatform(activity, shareContent);
            } else if (!TextUtils.isEmpty(shareContent.image)) {
                shareImageWithCache(activity, shareContent);
            }
        }
    }

    // 根据平台分发
    private static void dispatchByPlatform(final Activity activity, final ShareContent shareContent) {
        if (shareContent != null) {

            switch (shareContent.platform) {
                case "WeChatSession":
                case "WeChatTimeline":
                    shareToWeChat(shareContent);
                    break;
                case "QQ":
                    shareToQQ(activity, shareContent);
                    break;
                case "QZone":
                    if ("image".equals(shareContent.type)) {
                        shareImageToQzone(activity, shareContent);
                    } else {
                        shareToQzone(activity, shareContent);
                    }
                    break;
                case "WeiBo":
                    shareToWeibo(activity, shareContent);
                    break;
                case "DingTalk":
                    shareToDingTalk(activity, shareContent);
                    break;
                case "DownloadImage":
                case "store":
                    downloadImage(shareContent);
                    break;
                case "DownloadVideo":
                    saveVideoInBackground(activity, shareContent);
                    break;
            }
        }
    }

    /**
     * Downloads videoUrl straight into the storage folder under the MD5 of the URL plus its
     * extension; for example, a URL ending in .mp4 keeps .mp4, and one with no dot in its last
     * segment gets .gif. On success it toasts the path and broadcasts a media scan for the file.
     */
    private static void downloadVideo(Activity activity, final ShareContent shareContent) {
        if (TextUtils.isEmpty(AppConfig.appStorageDir)) {
            ToastUtils.showToast("无读写sd卡权限，无法下载");
            return;
        }

        if (shareContent == null || TextUtils.isEmpty(shareContent.videoUrl)) {
            return;
        }
        String fileExt = getFileExtension(shareContent.videoUrl);
        String videoFileName = DeviceUtils.md5(shareContent.videoUrl);
        final File videoFile = new File(AppConfig.appStorageDir, videoFileName + fileExt);
        HttpRequest.download(shareContent.videoUrl, videoFile, new HttpRequest.Callback() {
            @Override
            public void onSuccess(Object o, BaseBean.Pagination pagination) {
                ToastUtils.showToast("已保存至" + videoFile.getPath() + "位置啦");
                // 通知刷新图片列表
                Intent scanIntent = new Intent(Intent
                        .ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile));
                GifApplication.getInstance().sendBroadcast(scanIntent);
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showToast("保存失败");
            }
        });

    }

    /**
     * Creates a new DingTalk client on each call. image sends the remote image URL, web sends a
     * webpage, and any other type sends nothing.
     */
    private static void shareToDingTalk(Activity activity, ShareContent shareContent) {
        IDDShareApi api = DDShareApiFactory.createDDShareApi(activity, "YOUR_DINGTALK_APP_ID",
                true);
        if (!api.isDDAppInstalled() || !api.isDDSupportAPI()) {
            ToastUtils.showToast("请安装最新版钉钉");
        }
        switch (shareContent.type) {
            case "image":
                shareDingImage(api, shareContent);
                break;
            case "web":
                shareDingWebpage(api, shareContent);
                break;
        }
    }

    /**
     * Refers to the image by its remote URL, so no cached file is needed.
     */
    private static void shareDingImage(IDDShareApi api, ShareContent shareContent) {
        DDImageMessage imageMessage = new DDImageMessage();
        imageMessage.mImageUrl = shareContent.image;
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = imageMessage;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        api.sendReq(req);
    }

    /**
     * Title, description and image URL are copied as given, with no 闪萌 defaults, and the image URL
     * goes in the media message's mUrl.
     */
    private static void shareDingWebpage(IDDShareApi api, ShareContent shareContent) {
        DDWebpageMessage webpageMessage = new DDWebpageMessage();
        webpageMessage.mUrl = shareContent.link;
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = webpageMessage;
        mediaMessage.mTitle = shareContent.title;
        mediaMessage.mContent = shareContent.description;
        mediaMessage.mUrl = shareContent.image;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        api.sendReq(req);
    }

    private static void downloadImage(ShareContent shareContent) {
        if (TextUtils.isEmpty(shareContent.image)) {
            ToastUtils.showToast("图片地址错误");
            return;
        }
        if (TextUtils.isEmpty(AppConfig.appStorageDir)) {
            ToastUtils.showToast("无读写sd卡权限，无法下载");
            return;
        }
        String localPath = toShareLocalPath(shareContent.image);
        File localFile = new File(localPath);
        String shareFileName = localFile.getName();
        String targetPath = AppConfig.appStorageDir + "/" + shareFileName +
                getFileExtension(shareContent.image);
        File targetFile = new File(targetPath);
        // An existing target counts as already saved, so saving the same URL again copies nothing
        // and toasts the same path.
        if (targetFile.exists() && targetFile.isFile() && targetFile.canRead()) {
            ToastUtils.showToast("图片已下载，目录：" + targetFile.getPath());
            return;
        }
        // 保证父目录存在
        FileUtils.ensureParentDirExists(targetPath);

        // The result of copyFile decides the toast. On success, the media scanner broadcast lets
        // the file show up in media listings.
        if (FileUtils.copyFile(localPath, targetPath)) {
            // 通知刷新图片列表
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(targetFile));
            GifApplication.getInstance().sendBroadcast(scanIntent);
            ToastUtils.showToast("图片已下载，目录：" + targetFile.getPath());
        } else {
            ToastUtils.showToast("图片下载失败");
        }
    }

    /**
     * Fills the share cache for shareContent.image and then dispatches. Fresco's main disk cache
     * is tried first, keyed by the exact URL string, and a readable copy is overlaid and
     * dispatched without network access. Otherwise it shows the progress view when getNetworkType
     * is nonzero, trims the share folder and downloads the URL to the cache path.
     */
    private static void shareImageWithCache(final Activity activity, final ShareContent
            shareContent) {
        String imageUrl = shareContent.image;
        if (TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast("分享失败");
            return;
        }
        final String shareLocalPath = toShareLocalPath(imageUrl);
        if (TextUtils.isEmpty(shareLocalPath)) {
            ToastUtils.showToast("分享失败");
            return;
        }

        SimpleCacheKey cacheKey = new SimpleCacheKey(imageUrl);
        // The cast expects the disk cache to return a file-backed resource. A miss gives null and
        // falls through to the download.
        FileBinaryResource resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(cacheKey);
        if (resource != null) {
            File cacheImg = resource.getFile();
            if (cacheImg != null && cacheImg.exists() && cacheImg.isFile() && cacheImg
                    .canRead()) {
                FileUtils.ensureParentDirExists(shareLocalPath);
                // The result of copyFile is not used. The exists, isFile and canRead check on the
                // copy decides instead, so a failed copy also falls through to the download.
                FileUtils.copyFile(cacheImg.getPath(), shareLocalPath);
                File shareImage = new File(shareLocalPath);
                if (shareImage.exists() && shareImage.isFile() && shareImage.canRead()) {
                    overlayPauseIcon(shareContent, shareLocalPath);
                    dispatchByPlatform(activity, shareContent);
                    return;
                }
            }
        }

        // 显示loading
        if (activity instanceof BaseActivity && DeviceUtils.getNetworkType() != 0) {
            ((BaseActivity) activity).showProgress();
        }

        File destFile = new File(shareLocalPath);
        // Trimming runs before the download, so the new file is neither counted nor removed. Once
        // the folder's size passes 8 * 1024 * 1024 = 8388608 bytes, it is passed to
        // CacheUtils.deleteFile.
        trimShareCache();

        HttpRequest.download(imageUrl, destFile, new HttpRequest.Callback() {
            // On failure the share still goes ahead, after the progress view is hidden and the
            // exception message is toasted, so the senders work with whatever is at the cache
            // path.
            @Override
            public void onError(Exception e) {
                dismissLoading(activity);
                ToastUtils.showToast(e.getMessage());
                dispatchByPlatform(activity, shareContent);
            }

            @Override
            public void onSuccess(Object o, BaseBean.Pagination pagination) {
                // The pause icon is drawn into the file before dispatch, so the sent image already
                // carries it.
                overlayPauseIcon(shareContent, shareLocalPath);
                dismissLoading(activity);
                dispatchByPlatform(activity, shareContent);
            }

        });

    }

    /**
     * Runs only for web shares of video content. It decodes the cached cover, draws the raw
     * pause_bak image onto it with ImageUtils.combineBitmaps, and saves the result over the same
     * path. If either bitmap fails to decode, the file is left unchanged; the decoded bitmaps are
     * recycled afterwards.
     */
    private static void overlayPauseIcon(ShareContent shareContent, String destPath) {
        if ("web".equalsIgnoreCase(shareContent.type) && "video".equals(shareContent.contentType)) {
            Bitmap source = BitmapFactory.decodeFile(destPath);
            if (source != null) {
                Bitmap icon = null;
                try (InputStream raw = GifApplication.getInstance().getResources()
                        .openRawResource(R.raw.pause_bak)) {
                    icon = BitmapFactory.decodeStream(raw, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (icon != null) {
                    Bitmap out = ImageUtils.combineBitmaps(source, icon);
                    ImageUtils.saveBitmap(out, destPath);
                    icon.recycle();
                    out.recycle();
                }
                source.recycle();
            }
        }
    }

    private static void dismissLoading(final Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
    }

    private static void trimShareCache() {
        File cacheDir = new File(AppConfig.imageCacheDir + "/share/");
        // Errors from sizing or deleting are printed and ignored, so a failed trim does not stop
        // the download.
        try {
            if (CacheUtils.getDirSize(cacheDir) > 8 * 1024 * 1024) {
                CacheUtils.deleteFile(cacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs storage access, a non-Flyme device, a videoUrl, an image string containing ".gif" and
     * its cached file. The service downloads the videoUrl into the storage folder, to the path it
     * receives (named like downloadVideo's files).
     */
    private static void saveVideoInBackground(final Activity activity, final ShareContent
            shareContent) {
        if (TextUtils.isEmpty(AppConfig.appStorageDir)) {
            ToastUtils.showToast("无读写sd卡权限，无法保存");
            return;
        }
        if (DeviceUtils.isFlyme()) {
            ToastUtils.showToast("手机目前不支持该功能");
            return;
        }

        final File videoFile = new File(toShareLocalPath(shareContent.image));
        if (TextUtils.isEmpty(shareContent.videoUrl) || !shareContent.image.contains(".gif")
                || !videoFile.exists() || !videoFile.isFile()) {
            ToastUtils.showLongToast("视频保存失败");
            return;
        }

        // The target path uses the same MD5-plus-extension name as downloadVideo, so both routes
        // save a given video to the same file.
        Intent downloadIntent = new Intent(activity, DownloadVideoService.class);
        ToastUtils.showToast("正在后台下载视频中...");
        downloadIntent.putExtra("video_url", shareContent.videoUrl);
        downloadIntent.putExtra("download_path", new File(AppConfig.appStorageDir,
                DeviceUtils.md5(shareContent.videoUrl) + getFileExtension(shareContent.videoUrl)).getPath());
        activity.startService(downloadIntent);

    }
}
