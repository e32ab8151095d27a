/*
 * Hosts one web page inside a lazily shown tab. On first visibility it builds a WebViewContainer
 * around a signed form of url and exposes a JsBridge as "JSInterface"; after that it talks to the
 * page by loading javascript: URLs. Visibility changes drive page-time analytics under a name
 * derived from the url prefix, and they call the page's viewDidAppear or viewDidDisappear hook
 * when the page defines it. Bridge callbacks open native screens and dialogs for posting,
 * commenting, magic text and login, then return results by calling a JavaScript callback name the
 * page supplied, either directly or later through onActivityResult. The webView field stays null
 * until initWebView runs, so every method that touches it checks for null first.
 */
package im.weshine.stickers.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
import im.weshine.stickers.ui.dialog.CommentInputDialog;
import im.weshine.stickers.ui.dialog.MagicDialog;
import im.weshine.stickers.ui.fragment.LazyFragment;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.web.ClientInfoProvider;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;
import im.weshine.stickers.bridge.JsBridge;

public class WebFragment extends LazyFragment implements WebViewListener {

    /**
     * Wrapper view created in initWebView; the webView field is taken from it and it is added to
     * webContainer.
     */
    private WebViewContainer webViewContainer;
    /**
     * Page address read by resolvePageName, onVisible, initWebView and the bridge's refresh;
     * onLoadFailed overwrites it with the URL that failed, so a later refresh reloads that URL.
     */
    private String url = "https://m.stickerapp.example/favor/list";

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    /**
     * Created once in setupJsBridge and re-registered on each page load; onDestroy clears it after
     * removing the interface from the WebView.
     */
    private JsBridge jsBridge;
    private JsWebView webView;
    private View rootView;
    /**
     * Analytics name set by resolvePageName; onVisible and onInvisible must use the same value so
     * the start and end tracking calls pair up.
     */
    private String pageName;
    /**
     * Becomes true once the bridge's refresh() reloads the page; after that, every onPageStarted
     * replays resume, network type and viewDidAppear to the new page.
     */
    private boolean refreshed = false;
    /**
     * False until the first onPageStarted. While it is false, onVisible builds the setting button
     * and the WebView; onCreateView resets it so a recreated root view gets its own WebView.
     */
    private boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupPage() {
        resolvePageName();
    }

    /**
     * Takes the first prefix that matches, so order matters: both magic/detail prefixes are tested
     * before the plain magic prefix, otherwise detail pages would be reported under the general
     * magic name. Any url matching no prefix gets the unknown-page name.
     */
    private void resolvePageName() {
        if (url.startsWith("https://m.stickerapp.example/flow/recommend")) {
            pageName = "首页-推荐";
        } else if (url.startsWith("https://m.stickerapp.example/flow/follow")) {
            pageName = "首页-关注";
        } else if (url.startsWith("https://m.stickerapp.example/flow/emoji")) {
            pageName = "首页-表情";
        } else if (url.startsWith("https://m.stickerapp.example/flow/jiong")) {
            pageName = "首页-囧途";
        } else if (url.startsWith("https://m.stickerapp.example/flow/suit")) {
            pageName = "首页-套图";
        } else if (url.startsWith("https://m.stickerapp.example/magic/detail?text=")) {
            pageName = "神配图文字合成结果页";
        } else if (url.startsWith("https://m.stickerapp.example/magic/detail?id=")) {
            pageName = "神配图素材点击结果页";
        } else if (url.startsWith("https://m.stickerapp.example/magic")) {
            pageName = "神配图";
        } else if (url.startsWith("https://m.stickerapp.example/favor/list")) {
            pageName = "我的收藏";
        } else if (url.startsWith("https://m.stickerapp.example/feedback")) {
            pageName = "意见反馈";
        } else if (url.startsWith("https://m.stickerapp.example/about")) {
            pageName = "关于图趣";
        } else if (url.startsWith("https://www.stickerapp.example/relief")) {
            pageName = "使用条款";
        } else if (url.startsWith("https://www.stickerapp.example/api")) {
            pageName = "api申请";
        } else if (url.startsWith("https://m.stickerapp.example/search?q=")) {
            pageName = "搜索结果页";
        } else if (url.startsWith("https://m.stickerapp.example/package")) {
            pageName = "表情包页面";
        } else if (url.startsWith("https://m.stickerapp.example/gif")) {
            pageName = "动图详情页";
        } else {
            pageName = "未知页面";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_collect, null);
        // Must run before onVisible, which starts page tracking with pageName.
        setupPage();//页面配置

        // Forces the next onVisible to build a WebView inside this freshly inflated root view.
        initialized = false;
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private FrameLayout webContainer;

    /**
     * Also caches web_container, which initWebView adds the WebView into, so this must run before
     * initWebView.
     */
    private void initSettingButton() {
        // menu
        webContainer = rootView.findViewById(R.id.web_container);
        rootView.findViewById(R.id.vSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.launch(getActivity());
            }
        });
    }

    @Override
    public void onNetworkChanged(int networkType) {
        super.onNetworkChanged(networkType);
        // Maps the device network type to the argument of the page's netStatusChange: 0 stays 0, 1
        // stays 1 and every other value becomes 2. For example, a type of 3 reaches the page as
        // netStatusChange(2).
        int type = 0;
        switch (networkType) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            default:
                type = 2;
                break;
        }

        // Before the WebView exists the change is dropped; onPageStarted re-sends the current type
        // after a refresh.
        if (webView != null) {
            webView.loadUrl("javascript:netStatusChange(" + type + ")");
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        if (getActivity() instanceof BaseActivity) {
            int colorRes;
            // A url under the note-list prefix gets a white status bar; every other page,
            // including a null url, uses colorPrimary.
            if (url != null && url.startsWith("https://m.stickerapp.example/v2/note/list")) {
                colorRes = android.R.color.white;
            } else {
                colorRes = R.color.colorPrimary;
            }
            ((BaseActivity) getActivity()).setStatusBarColor(colorRes);
        }

        if (webView != null) {
            // The guard in the script lets pages without a viewDidAppear function ignore the call.
            // On the very first visibility webView is still null, so nothing is sent.
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }

        //首次进入没有显示的时候
        if (!initialized) {
            // Setup is skipped while no activity is attached; initialized then stays false, so the
            // next onVisible tries again.
            if (getActivity() != null) {
                initSettingButton();
                initWebView();
                setupExtras();
            }
        }

        //用户登录状态改变之后需要刷新界面
        if (url != null && url.startsWith("https://m.stickerapp.example/flow/follow")) {
            String uid = UserPrefs.getUserId();
            if (webView != null) {
                // Reloads only when the stored user id differs from the current one: null to an
                // id, an id to null, or one id to another. For example, lastFollowUid "a" and uid
                // "a" keep the page, while "a" and null reload it.
                if (lastFollowUid == null && uid != null
                        || lastFollowUid != null && !lastFollowUid.equals(uid)) {
                    webView.reload();
                }
            }
            // Stored even when webView is null, so changes are always measured against the last
            // time this tab became visible.
            lastFollowUid = uid;
        }

        //统计页面时长
        MobclickAgent.onPageStart(pageName);
        StatService.trackBeginPage(GifApplication.getContext(), pageName);
    }

    /**
     * User id seen the last time the follow feed became visible; compared in onVisible.
     */
    private String lastFollowUid;

    @Override
    protected void onInvisible() {
        super.onInvisible();

        MobclickAgent.onPageEnd(pageName);
        StatService.trackEndPage(GifApplication.getContext(), pageName);

        if (webView != null) {
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
        }

    }

    private void initWebView() {
        // Loads the signed form of url. The container reports page events back to this fragment as
        // its WebViewListener, including the setupJsBridge call that attaches the bridge.
        webViewContainer = new WebViewContainer(getActivity(), new SignedUrlBuilder(url).buildUrl(), this,
                new ClientInfoProvider() {
                    @Override
                    public String getUserAgent() {
                        return AppConfig.getUserAgent();
                    }

                    @Override
                    public String getExtraParams() {
                        return null;
                    }
                }, false);

        webView = webViewContainer.getWebView();

        WebSettings webSettings = webView.getSettings();
        // Mixed-content mode exists only from API 21; compatibility mode lets an https page load
        // some http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Needed for every javascript: call the fragment makes and for the page to reach
        // JSInterface.
        webSettings.setJavaScriptEnabled(true);


        webContainer.addView(webViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setupExtras() {
    }

    @Override
    public void onDestroy() {

        // The interface is removed and the bridge dropped before destroy, so a later setupJsBridge
        // call would build a new bridge.
        if (webView != null) {
            webView.removeJavascriptInterface("JSInterface");
            jsBridge = null;
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Forwards the fragment lifecycle to the WebView so that page work pauses and resumes with
        // it.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /* WebView callback */

    @Override
    public void onPageStarted(WebView view, String url) {
        // Marks setup done; from now on onVisible no longer rebuilds the web view.
        initialized = true;
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress();
        }

        // After a bridge-triggered refresh, the reloaded page receives the same resume,
        // network-type and viewDidAppear signals that visibility changes would send.
        if (refreshed) {
            webView.onResume();
            onNetworkChanged(DeviceUtils.getNetworkType());
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

    }

    @Override
    public void onTouch(WebView view, MotionEvent ev) {

    }

    @Override
    public void onLoadFailed(WebView view, String url) {
        // Keeps the failed URL, so the bridge's refresh and onVisible's prefix checks use it from
        // now on.
        this.url = url;
    }

    @Override
    public void setupJsBridge(WebView view, String url) {
        // The bridge is built once per fragment; its callbacks reach the page through the webView
        // field, so they keep working if the WebView asks again.
        if (jsBridge == null) {
            jsBridge = new JsBridge(this, view) {
                @Override
                public void refresh() {
                    // Bridge methods called from page JavaScript run on a WebView background
                    // thread, so the reload is posted to the main thread; refreshed is set only if
                    // a WebView exists.
                    ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                        @Override
                        protected void execute() {
                            if (webView != null) {
                                webView.loadUrl(new SignedUrlBuilder(WebFragment.this.url).buildUrl());
                                refreshed = true;
                            }
                        }
                    });
                }

                @Override
                protected void onPostFeed(JSCallback callback) {
                    // Only one pending post callback is kept; a second request before PostActivity
                    // returns replaces the first name, and onActivityResult calls whichever name
                    // is stored.
                    postFeedCallback = callback.callback;
                    PostActivity.start(WebFragment.this, REQUEST_CODE_WEBFRAGMENT_POST);
                }

                @Override
                public void onLoginStatus(final String status) {
                    if (webView != null) {
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                // status is inserted into the script as it is, so it must already
                                // be a valid JavaScript expression.
                                webView.loadUrl("javascript:checkLoginStatusCallback(" + status + ")");
                            }
                        });
                    }
                }

                @Override
                protected void onLoginResult(final String result) {
                    super.onLoginResult(result);
                    if (webView != null) {
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                webView.loadUrl("javascript:showLoginPanelCallback(" + result + ")");
                            }
                        });
                    }
                }

                @Override
                protected void onPostComment(final JSMediaComment comment) {
                    // Each request opens a new dialog bound to the given comment; only onCommented
                    // reports back, calling comment.callback with answer inserted as raw script
                    // text.
                    CommentInputDialog postCommentDialog = new CommentInputDialog();
                    postCommentDialog.setReplyTarget(comment);
                    postCommentDialog.setListener(new CommentInputDialog.InputListener() {
                        public void onSubmitted() {}
                        public void onCancelled() {}
                        public void onCommented(final String answer) {
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    if (webView != null) {
                                        webView.loadUrl("javascript:" + comment.callback + "(" + answer + ")");
                                    }
                                }
                            });
                        }
                    });
                    postCommentDialog.show(getFragmentManager(), "post_comment_input");
                }

                @Override
                protected void onMagicImage(final JSMagic magic) {
                    // Reuses the existing dialog only while it is still added; otherwise a fresh
                    // one is created. A non-empty word presets the name field.
                    if (magicDialog == null || !magicDialog.isAdded()) {
                        magicDialog = new MagicDialog();
                    }
                    if (!TextUtils.isEmpty(magic.word)) {
                        magicDialog.setPresetName(magic.word);
                    }
                    magicDialog.setCallback(new MagicDialog.MagicCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm(final String name) {
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    // Unlike the other callbacks, name goes through
                                    // JSONObject.quote, so any quotes in the user's text stay
                                    // inside a string literal.
                                    webView.loadUrl("javascript:" + magic.callback + "(" + JSONObject.quote(name) + ")");
                                }
                            });
                        }
                    });
                    magicDialog.show(getActivity().getSupportFragmentManager(), "tag_magic");
                }
            };
        }
        // Runs for each page load the container reports, re-adding the same bridge under
        // JSInterface; onDestroy removes this same name.
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    /**
     * JavaScript function name saved by onPostFeed and called when the post result arrives.
     */
    private String postFeedCallback;

    /**
     * Request code passed to PostActivity.start and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WEBFRAGMENT_POST = 1120;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results skip every case below and only reach super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_WEBFRAGMENT_POST: {
                    // The server_result extra is inserted unquoted into the stored callback call,
                    // so it must be JSON the page can evaluate; an empty result sends nothing.
                    String json = data.getStringExtra("server_result");
                    if (webView != null && !TextUtils.isEmpty(json)) {
                        webView.loadUrl("javascript:" + postFeedCallback + "(" + json + ")");
                    }
                }
                break;
                // These four codes are handed to Tencent with the shared ShareHelper listener,
                // when one is set.
                case 10103:
                case 10104:
                case 11103:
                case 11104:
                    if (ShareHelper.qqListener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, ShareHelper.qqListener);
                    }
                    break;
                // 11101 goes to the bridge's auth listener. A missing intent shows the cancel
                // string instead, and nothing is dispatched while the bridge has not been created
                // yet.
                case 11101: {
                    if (data == null) {
                        ToastUtils.showToast(getString(R.string.btn_cancel));
                        break;
                    }

                    if (jsBridge == null) {
                        break;
                    }
                    IUiListener listener = jsBridge.getAuthListener();
                    if (listener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
                    }
                }
                break;
                default:
                    break;
            }
        }
        // Always called, whatever the result code, so results the switch does not handle still
        // reach super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onVisibilityChanged(int visibility) {

    }

    @Override
    public void onPageLoaded(WebView view, String url) {

    }

    /**
     * Kept so that a repeated magic request reuses the dialog while it is still added.
     */
    private MagicDialog magicDialog;

    @Override
    public void onLazyLoad() {
        // Asks the page to run its pullDownAction, if it defines one, whenever the lazy load hook
        // fires after the WebView exists.
        if (webView != null) {
            webView.loadUrl("javascript:if(window.pullDownAction){pullDownAction();}");
        }
    }
}
