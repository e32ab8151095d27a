/*
 * Hosts a web-rendered emoji home page inside a lazily shown fragment and links it to native
 * screens. onCreateView inflates the layout, wraps the emoji page in a WebViewContainer and adds
 * it to the screen. setupJsBridge then registers a JsBridge whose callbacks open dialogs or
 * activities and later push results back into the page by loading "javascript:" URLs. The
 * visibility callbacks resume or pause the WebView, call optional page hooks and refresh the
 * search hint from a hot-words request. onActivityResult sends returned intents either to Tencent
 * listeners or to the JS callback saved by the post-feed flow.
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
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.activity.search.SearchActivity;
import im.weshine.stickers.ui.dialog.CommentInputDialog;
import im.weshine.stickers.ui.dialog.MagicDialog;
import im.weshine.stickers.ui.fragment.LazyFragment;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.ClientInfoProvider;

import java.util.List;

/**
 * 首页的表情列表
 */
public class EmojiHomeFragment extends LazyFragment implements View.OnClickListener, WebViewListener {

    /**
     * Inflated layout root; initViews and initWebView look up their children in it, so it must be
     * set before either runs.
     */
    private View rootView;
    private FrameLayout webContainer;
    /**
     * Taken from webViewContainer and null until initWebView runs, which is why every JS push
     * checks it first.
     */
    private JsWebView webView;
    private TextView searchButton;
    private WebViewContainer webViewContainer;
    /**
     * Reused while it is still added to a fragment manager; once dismissed (isAdded false) the
     * next magic request builds a new one.
     */
    private MagicDialog magicDialog;
    /**
     * Name of the JS function handed in by onPostFeed; it is read back when request 1120 returns a
     * result.
     */
    private String postFeedCallback;
    /**
     * Built on the first setupJsBridge call and re-registered on later ones; it also supplies the
     * auth listener for request 11101.
     */
    private JsBridge jsBridge;
    /**
     * Its callback is set up once, and the same object is then reused for every reload with a
     * fresh signed URL.
     */
    private HttpRequest<List<SearchHot>> hotWordsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params from the container are not
        // applied. initViews must run before initWebView, because initWebView adds into
        // webContainer.
        rootView = inflater.inflate(R.layout.fragment_home_gif, null);
        initViews();
        initWebView();
        initListeners();
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);
        }

        // Resumes the WebView and calls viewDidAppear only if the page defines it, so a page
        // without the hook raises no script error.
        if (webView != null) {
            webView.onResume();
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }

        // Hot words are fetched again on every show, using whatever AppConfig.hotWordsOffset holds
        // at that moment.
        loadHotWords();
        MobclickAgent.onPageStart("emoji");
    }

    private void loadHotWords() {
        // Asks for at most three hot words, starting at the stored offset; the URL is signed on
        // each call.
        SignedUrlBuilder builder = new SignedUrlBuilder("https://api.sticker-app.example/v3.0/hotwords");
        builder.addParam("limit", "3");
        builder.addParam("offset", String.valueOf(AppConfig.hotWordsOffset));
        if (hotWordsRequest == null) {
            hotWordsRequest = new HttpRequest<List<SearchHot>>()
                    .setResponseType(new TypeToken<BaseBean<List<SearchHot>>>() {
                    }.getType())
                    .setCallback(new HttpRequest.Callback<List<SearchHot>>() {
                        @Override
                        public void onSuccess(List<SearchHot> result, BaseBean.Pagination pagination) {
                            if (result != null) {
                                // Caps the hint at three names; with five results only indices 0
                                // to 2 are joined.
                                int count = result.size() > 3 ? 3 : result.size();
                                StringBuilder hint = new StringBuilder();
                                for (int i = 0; i < count; i++) {
                                    hint.append(result.get(i).name);
                                    hint.append("、");
                                }
                                // Removes the separator the loop leaves at the end, so "A、B、C、"
                                // becomes "A、B、C". For an empty list lastIndexOf returns -1,
                                // nothing is deleted and the hint becomes empty text.
                                int separatorIndex = hint.lastIndexOf("、");
                                if (separatorIndex >= 0) {
                                    hint.deleteCharAt(separatorIndex);
                                }
                                // The response callback may arrive off the main thread, so the
                                // view update is posted to it.
                                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                    @Override
                                    protected void execute() {
                                        searchButton.setHint(hint.toString());
                                    }
                                });
                            }
                        }

                        // Errors leave the current hint unchanged.
                        @Override
                        public void onError(Exception e) {
                            // do nothing
                        }
                    });

        }

        // Stops any request still in flight before the same object is executed again with the new
        // URL.
        hotWordsRequest.cancel();
        hotWordsRequest.setUrl(builder.buildSignedUrl()).execute();
    }

    @Override
    public void onNetworkChanged(int networkType) {
        super.onNetworkChanged(networkType);
        int state;
        // Folds networkType into 0, 1 or 2 for the page; any other value, for example 3, is sent
        // as netStatusChange(2).
        switch (networkType) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            default:
                state = 2;
        }
        if (webView != null) {
            webView.loadUrl("javascript:netStatusChange(" + state + ")");
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        MobclickAgent.onPageEnd("emoji");
        if (webView != null) {
            // The disappear hook is sent before onPause, while the WebView is still active,
            // mirroring onVisible's resume-then-call order.
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
            webView.onPause();
        }
    }

    private void initViews() {
        webContainer = rootView.findViewById(R.id.web_container);
        searchButton = rootView.findViewById(R.id.btn_search);
    }


    private void initWebView() {
        SignedUrlBuilder builder = new SignedUrlBuilder("https://m.sticker-app.example/emoji");
        // Uses the unsigned buildUrl, unlike the signed hot-words URL; the same URL is rebuilt by
        // the bridge's refresh.
        webViewContainer = new WebViewContainer(getActivity(), builder.buildUrl(),
                this, new ClientInfoProvider() {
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
        WebSettings settings = webView.getSettings();

        // Mixed-content modes exist only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // JavaScript must be on for the javascript: URLs sent by the lifecycle hooks and for the
        // bridge interface.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        // add web view container
        webContainer.addView(webViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initListeners() {
        searchButton.setOnClickListener(this);
    }

    public void onReload() {

    }

    public void onRefresh() {

    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment's own teardown; later JS pushes are guarded
        // only by the null check, not by this.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // The progress indicator is shown only when the host is a BaseActivity; onPageFinished
        // hides it under the same condition.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress();
        }
    }

    @Override
    public void onTouch(WebView view, MotionEvent event) {
    }

    @Override
    public void onLoadFailed(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgress();
        }

    }

    @Override
    public void setupJsBridge(WebView view, String url) {
        // Only one bridge instance is made, but it is attached again to whichever WebView this
        // call receives.
        if (jsBridge == null) {
            jsBridge = new JsBridge(EmojiHomeFragment.this, webView) {
                @Override
                protected void onMagicImage(final JSMagic magic) {
                    if (magicDialog == null || !magicDialog.isAdded()) {
                        magicDialog = new MagicDialog();
                    }
                    // A preset word is applied only when non-empty, so a reused dialog keeps its
                    // previous preset if the new word is empty.
                    if (!TextUtils.isEmpty(magic.word)) {
                        magicDialog.setPresetName(magic.word);
                    }
                    magicDialog.setCallback(new MagicDialog.MagicCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm(final String result) {
                            // onConfirm may run off the main thread, and WebView calls must happen
                            // on the main thread, so the callback is posted.
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    // quote the user text so it stays a JS string literal
                                    webView.loadUrl("javascript:" + magic.callback + "(" + JSONObject.quote(result) + ")");
                                }
                            });
                        }
                    });
                    magicDialog.show(getActivity().getSupportFragmentManager(), "tag_magic");
                }

                @Override
                protected void onPostFeed(JSCallback callback) {
                    // The callback name is stored first, because the result arrives later in
                    // onActivityResult under the same request code 1120.
                    postFeedCallback = callback.callback;
                    PostActivity.start(EmojiHomeFragment.this, 1120);
                }

                @Override
                protected void onPlayVideo(JSVideo video) {
                    Player2Activity.start(getActivity(), video);
                }

                @Override
                protected void onLoginResult(final String result) {
                    if (webView != null) {
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                // The login result is re-serialized by toJsArgument so it reaches
                                // the page as one JS argument.
                                webView.loadUrl("javascript:showLoginPanelCallback(" + toJsArgument(result) + ")");
                            }
                        });
                    }
                }

                @Override
                protected void onPostComment(final JSMediaComment comment) {
                    // A new dialog is made for each comment, and the answer is sent to the
                    // callback named by that comment.
                    CommentInputDialog dialog = new CommentInputDialog();
                    dialog.setReplyTarget(comment);
                    dialog.setListener(new CommentInputDialog.InputListener() {
                        public void onSubmitted() {}
                        public void onCancelled() {}
                        public void onCommented(final String answer) {
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    if (webView != null) {
                                        webView.loadUrl("javascript:" + comment.callback + "(" + toJsArgument(answer) + ")");
                                    }
                                }
                            });
                        }
                    });
                    dialog.show(getFragmentManager(), "post_comment_input");
                }

                @Override
                public void refresh() {
                    // Reloads by building the page URL again rather than reloading the current
                    // one, so any in-page navigation is dropped.
                    ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                        @Override
                        protected void execute() {
                            if (webView != null) {
                                SignedUrlBuilder builder = new SignedUrlBuilder("https://m.sticker-app.example/emoji");
                                webView.loadUrl(builder.buildUrl());
                            }
                        }
                    });
                }

                @Override
                public void onLoginStatus(final String status) {
                    if (webView != null) {
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                // Same pattern as onLoginResult: posted to the main thread and
                                // passed through toJsArgument.
                                webView.loadUrl("javascript:checkLoginStatusCallback(" + toJsArgument(status) + ")");
                            }
                        });
                    }
                }
            };
        }
        // Exposes the bridge to page scripts as window.JSInterface.
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The four grouped codes share one path that hands the result to ShareHelper.qqListener.
        switch (requestCode) {
            case 10103:
            case 10104:
            case 11103:
            case 11104:
                // A cancelled result or a missing intent shows the cancel toast and skips the
                // Tencent dispatch.
                if (resultCode == Activity.RESULT_CANCELED || data == null) {
                    ToastUtils.showToast(getString(R.string.cancel_share));
                    break;
                }
                if (ShareHelper.qqListener != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data, ShareHelper.qqListener);
                }

                break;
            case 11101: {
                // This code checks only for a missing intent, not the result code, before passing
                // the result to the bridge's auth listener.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                    break;
                }
                if (jsBridge != null) {
                    IUiListener listener = jsBridge.getAuthListener();
                    if (listener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
                    }
                }
                break;
            }
            case 1120:
                // Only a successful result with a non-empty "server_result" extra is forwarded to
                // the saved post-feed callback.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String result = data.getStringExtra("server_result");
                    if (webView != null && !TextUtils.isEmpty(result)) {
                        webView.loadUrl("javascript:" + postFeedCallback + "(" + toJsArgument(result) + ")");
                    }
                }
                break;
            default:
                break;
        }
        // The super call runs for every request code after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-serializes a JSON value so it can be passed as a single JS argument.
     */
    private static String toJsArgument(String value) {
        // A null value becomes the JS literal null rather than a string.
        if (value == null) {
            return "null";
        }
        try {
            // Parses the text as one JSON value; for input {"ok":true} a JSONObject is returned
            // and emitted through toString, which keeps it a single object argument.
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) {
                // A parsed string is quoted again, which escapes quotes and backslashes so it
                // stays one JS string literal.
                return JSONObject.quote((String) parsed);
            }
            return parsed == null ? "null" : parsed.toString();
        } catch (JSONException e) {
            // Text that does not parse as JSON is sent as a quoted string, so unparseable input
            // still becomes a single argument.
            return JSONObject.quote(value);
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
    }

    @Override
    public void onClick(View view) {
        // Only the search button is wired to this listener; the default branch ignores other
        // views.
        switch (view.getId()) {
            case R.id.btn_search:
                SearchActivity.Companion.openSearch(getContext());
                break;
            default:
                break;
        }
    }

    @Override
    public void onLazyLoad() {
        // On the first lazy load the page's pullDownAction is called if it exists, just as the
        // other hooks are guarded.
        if (webView != null) {
            webView.loadUrl("javascript:if(window.pullDownAction){pullDownAction();}");
        }
    }
}
