/*
 * Receives calls from the page on the WebView's JavaScript thread and turns each JSON argument
 * into a bean through one shared Gson helper. It then moves the work to the main thread before
 * touching views, dialogs or activities. A call whose JSON is empty or malformed is dropped before
 * any thread hop. Screens subclass the bridge and override the protected hooks they need. The
 * log-in and share dialogs are kept in fields between calls, so getAuthListener can reach the QQ
 * listener of the panel opened last.
 */
package im.weshine.stickers.bridge;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.IUiListener;

import java.lang.reflect.Type;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSBigImage;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSInput;
import im.weshine.stickers.bean.JSLogin;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMainTab;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.bean.JSNavigationItems;
import im.weshine.stickers.bean.JSShare;
import im.weshine.stickers.bean.JSToast;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bean.ShowWeb;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.PlayerActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.image.MediaBrowseActivity;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.dialog.ShareDialog;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * The object the pages reach as {@code window.JSInterface}. Each method below takes the page's JSON
 * (as a string), parses it into its bean and acts on the main thread: the screens' hooks
 * (overridden by each screen) or, for share, images, toast, main tab, log-in and show web, the
 * places of the app that take those beans.
 * <p>
 * Page calls: showInput(json), setNavigationItems(jsonArray), refreshPage(), checkLoginStatus(),
 * showLoginPanel(), postFeed(json), postComment(json), magicImage(json), playVideo(json),
 * share(json), showBigImage(json), toast(json), switchMainTab(json), showWeb(json).
 */
public class JsBridge {

    private static final String TAG = "JsBridge";

    /**
     * This is the host used to start screens and show dialogs. For the Fragment constructor it is
     * the fragment's activity at construction time, so that bridge must be built while the
     * fragment is attached.
     */
    private final Activity activity;
    /**
     * Null for the Activity constructor. When set, the log-in panel is given it as its host.
     */
    private final Fragment fragment;
    /**
     * Given to the share panel with each share's content.
     */
    private final WebView webView;
    private final Gson gson = new Gson();
    /**
     * Replaced by every showLoginPanel call, so getAuthListener always reads the panel opened
     * last.
     */
    private LoginDialog loginDialog;
    /**
     * Created on the first share and reused afterwards, each time with fresh content.
     */
    private ShareDialog shareDialog;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.fragment = null;
        this.webView = webView;
    }

    public JsBridge(Fragment fragment, WebView webView) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * The QQ listener of the log-in panel the page opened, waiting for QQ's answer (request 11101)
     * to be handed to it; null when no QQ log-in is under way.
     */
    public IUiListener getAuthListener() {
        // Asked at call time, not stored, so it follows whichever panel showLoginPanel created
        // last.
        return loginDialog == null ? null : loginDialog.getQqListener();
    }

    /* ---- calls from the page ---- */

    @JavascriptInterface
    public void showInput(String json) {
        // Parsing happens on the calling JavaScript thread; only the hook call is posted to the
        // main thread.
        final JSInput input = parse(json, JSInput.class);
        if (input != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onCommentInput(input);
                }
            });
        }
    }

    @JavascriptInterface
    public void setNavigationItems(String json) {
        // The anonymous TypeToken subclass keeps the List element type, which a plain class
        // literal would lose to erasure. This way Gson builds JSNavigationItems objects rather
        // than maps.
        final List<JSNavigationItems> items = parse(json, new TypeToken<List<JSNavigationItems>>() {
        }.getType());
        if (items != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onNavigationItems(items);
                }
            });
        }
    }

    @JavascriptInterface
    public void refreshPage() {
        // This call takes no argument, so there is nothing to parse or reject, and the hook is
        // always posted.
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                refresh();
            }
        });
    }

    /**
     * Answers with the JSON of a JSLogin (islogin, uid, token) through onLoginStatus.
     */
    @JavascriptInterface
    public void checkLoginStatus() {
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                // The status is read from UserPrefs on the main thread at the moment the hook
                // runs.
                onLoginStatus(loginStatus());
            }
        });
    }

    /**
     * Opens the log-in panel; when it closes (logged in, failed or cancelled) the JSON of a JSLogin
     * goes to onLoginResult.
     */
    @JavascriptInterface
    public void showLoginPanel() {
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                // The dialog needs a FragmentActivity's support fragment manager, and a finishing
                // activity must not show a new dialog, so the call is ignored in either case.
                if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
                    return;
                }
                // A new panel is made for each call, which also replaces the one getAuthListener
                // reads.
                loginDialog = new LoginDialog();
                if (fragment != null) {
                    loginDialog.setHostFragment(fragment);
                }
                // All three outcomes answer the same way. The page learns the result from islogin
                // in the freshly read status, not from which callback fired.
                loginDialog.setCallback(new LoginDialog.LoginCallback() {
                    @Override
                    public void onCancel() {
                        onLoginResult(loginStatus());
                    }

                    @Override
                    public void onLoginSuccess() {
                        onLoginResult(loginStatus());
                    }

                    @Override
                    public void onLoginFailure() {
                        onLoginResult(loginStatus());
                    }
                });
                loginDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "js_login");
            }
        });
    }

    @JavascriptInterface
    public void postFeed(String json) {
        final JSCallback callback = parse(json, JSCallback.class);
        if (callback != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onPostFeed(callback);
                }
            });
        }
    }

    @JavascriptInterface
    public void postComment(String json) {
        final JSMediaComment comment = parse(json, JSMediaComment.class);
        if (comment != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onPostComment(comment);
                }
            });
        }
    }

    @JavascriptInterface
    public void magicImage(String json) {
        final JSMagic magic = parse(json, JSMagic.class);
        if (magic != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onMagicImage(magic);
                }
            });
        }
    }

    @JavascriptInterface
    public void playVideo(String json) {
        final JSVideo video = parse(json, JSVideo.class);
        if (video != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    onPlayVideo(video);
                }
            });
        }
    }

    /**
     * Opens the share panel with the page's platforms and content; the panel answers the page's
     * callback through the WebView.
     */
    @JavascriptInterface
    public void share(String json) {
        final JSShare jsShare = parse(json, JSShare.class);
        if (jsShare != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    // The activity is null when the Fragment constructor ran before attachment.
                    // Both that case and a finishing activity drop the share.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (shareDialog == null) {
                        shareDialog = new ShareDialog(activity);
                    }
                    // Content is set before show, so a reused panel opens with this share's data
                    // rather than the last one.
                    shareDialog.setShareContent(jsShare, webView);
                    shareDialog.show();
                }
            });
        }
    }

    @JavascriptInterface
    public void showBigImage(String json) {
        final JSBigImage images = parse(json, JSBigImage.class);
        // An image list that is missing or empty drops the call before any thread hop, so the
        // browser never opens with nothing to show.
        if (images != null && images.list != null && !images.list.isEmpty()) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    MediaBrowseActivity.start(activity, images);
                }
            });
        }
    }

    /**
     * Type 1: no network; 3: the page's own text; any other type: a network error.
     */
    @JavascriptInterface
    public void toast(String json) {
        // Unlike the other calls, this one shows the toast from the JavaScript thread directly,
        // without the main-thread hop.
        JSToast toast = parse(json, JSToast.class);
        if (toast == null) {
            return;
        }
        switch (toast.type) {
            case 1:
                ToastUtils.showToast(R.string.no_network);
                break;
            case 3:
                // An empty or null text shows nothing rather than a blank toast.
                if (!TextUtils.isEmpty(toast.content)) {
                    ToastUtils.showToast(toast.content);
                }
                break;
            default:
                ToastUtils.showToast(R.string.network_error);
                break;
        }
    }

    /**
     * Selects a tab of the main screen: at once when the page is one of its tabs, otherwise by
     * bringing the main screen back with that tab.
     */
    @JavascriptInterface
    public void switchMainTab(String json) {
        final JSMainTab tab = parse(json, JSMainTab.class);
        if (tab != null) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).selectTab(tab.index);
                    } else {
                        MainActivity.start(activity, tab.index);
                    }
                }
            });
        }
    }

    /**
     * Opens a link of the page in a new web screen, or in the video screen when it is a video.
     */
    @JavascriptInterface
    public void showWeb(String json) {
        final ShowWeb web = parse(json, ShowWeb.class);
        // An empty url drops the call before any thread hop.
        if (web != null && !TextUtils.isEmpty(web.url)) {
            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                @Override
                protected void execute() {
                    // isVideo decides the screen: the video screen takes only the url, while the
                    // web screen takes both the url and the name.
                    if (web.isVideo) {
                        PlayerActivity.start(activity, web.url);
                    } else {
                        WebViewActivity.start(activity, web.url, web.name);
                    }
                }
            });
        }
    }

    /* ---- hooks: the screens override the ones they act on; all run on the main thread ---- */

    protected void onCommentInput(JSInput input) {
    }

    protected void onNavigationItems(List<JSNavigationItems> items) {
    }

    protected void refresh() {
    }

    /**
     * @param status the JSON of a JSLogin
     */
    protected void onLoginStatus(String status) {
    }

    /**
     * @param result the JSON of a JSLogin, after the log-in panel closed
     */
    protected void onLoginResult(String result) {
    }

    protected void onPostFeed(JSCallback callback) {
    }

    protected void onPostComment(JSMediaComment comment) {
    }

    protected void onMagicImage(JSMagic magic) {
    }

    /**
     * Plays the video full screen unless the screen plays it in place.
     */
    protected void onPlayVideo(JSVideo video) {
        Player2Activity.start(activity, video);
    }

    /* ---- helpers ---- */

    private String loginStatus() {
        // Logged-in is decided only by a non-empty access token, and the user id is read only
        // then. A logged-out answer therefore has no uid, since Gson leaves null fields out of the
        // JSON by default.
        JSLogin login = new JSLogin();
        login.token = UserPrefs.getAccessToken();
        login.islogin = !TextUtils.isEmpty(login.token);
        login.uid = login.islogin ? UserPrefs.getUserId() : null;
        return gson.toJson(login);
    }

    /**
     * One helper serves both bean classes and generic types, because a Class is also a Type. The
     * result is cast unchecked to whatever the caller assigns it to.
     */
    private <T> T parse(String json, Type type) {
        // Null or empty input returns null without calling Gson, and every caller treats that as
        // dropping the call.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // JsonParseException also covers JsonSyntaxException, so text that is not valid JSON
            // or does not fit the bean lands in the catch.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "page sent bad JSON: " + json, e);
            return null;
        }
    }
}
