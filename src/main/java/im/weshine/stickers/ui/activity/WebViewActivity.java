/*
 * Hosts one web page inside a native screen and links it to native features. onCreate binds the
 * views, reads the "url" and "title" extras, wraps a signed form of the URL in a WebViewContainer
 * and configures its settings. The container reports page events back through the WebViewListener
 * methods here, and setupJsBridge exposes a JsBridge whose overrides open dialogs, a comment bar,
 * navigation items and other screens. Results go back to the page by loading "javascript:" URLs
 * that call a callback name the page supplied. That happens right away, from dialog listeners,
 * from onActivityResult or after a network request. Fields such as jsCallbackName, replyComment
 * and the upload callbacks hold each pending request between the call that starts it and the
 * result that finishes it.
 */
package im.weshine.stickers.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;
import im.weshine.stickers.web.ClientInfoProvider;
import im.weshine.stickers.web.chooser.FileChooserCallback;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSInput;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.bean.JSNavigationItems;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.StringUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.stickers.ui.activity.search.SearchActivity;
import im.weshine.stickers.ui.adapter.SelectedMediaAdapter;
import im.weshine.stickers.ui.custom.InputRootRelativeLayout;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.dialog.MagicDialog;
import im.weshine.stickers.ui.dialog.TextInputDialog;
import im.weshine.stickers.ui.dialog.UploadDialog;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, WebViewListener {

    private FrameLayout webContainer;
    private TextView titleView;
    private View titleContainer;
    private View backButton;
    private JsWebView webView;
    private String url;
    private String pageTitle;
    /**
     * True from each page start until the first finish after it, so onPageFinished hides the
     * progress indicator once per load even if finish is reported more than once.
     */
    private boolean firstLoad = true;
    private WebViewContainer webViewContainer;
    private JsBridge jsBridge;
    /**
     * Callback name saved by onPostFeed. onActivityResult later calls it with the "server_result"
     * extra for request code 1120 and for the share codes that fall through into that case.
     */
    private String jsCallbackName;
    private TextInputDialog inputDialog;
    private MagicDialog magicDialog;
    private LoginDialog loginDialog;
    /**
     * Analytics page name that resolvePageName derives from the starting URL. onResume and onPause
     * report it with the same value, so starts and ends pair up.
     */
    private String pageName;
    private ValueCallback<Uri> uploadCallback;
    /**
     * Set when the page opens a file chooser. onActivityResult answers it exactly once for request
     * code 4253 and then clears it.
     */
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Set by onLoadFailed and read by onReceivedTitle, so that an error page's title does not
     * overwrite the title already known for the page.
     */
    private boolean loadFailed = false;

    /**
     * Stays null until the comment bar is inflated. onPostComment checks it so it inflates only
     * once, and postComment refuses to send without it.
     */
    private View inputContainer;
    /**
     * Latest comment target sent by the page. The send button and the retry after login both
     * submit against this field, so a newer onPostComment call retargets any pending reply.
     */
    private JSMediaComment replyComment;
    private EditText editText;
    private TextView okButton;
    private ImageView addMediaButton;
    private View cancelButton;
    private RecyclerView recyclerView;
    private SelectedMediaAdapter selectedImageAdapter;
    private InputMethodManager inputMethodManager;
    private InputRootRelativeLayout inputRoot;

    /**
     * Both starters pass the address under "url", which initWebView reads back. The second also
     * passes "title", which onReceivedTitle uses as the fallback title after a failed load.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before initWebView, which styles titleView and adds the web view to
        // webContainer. They must also be bound before bindListeners, which attaches to
        // backButton.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        bindViews();
        initWebView();
        bindListeners();
    }

    @Override
    protected void onNetworkChanged(int netType) {
        // Maps the platform network type to the value passed to the page's netStatusChange
        // function. 0 and 1 pass through and every other value becomes 2, so netType 7 loads
        // "javascript:netStatusChange(2)". The call is made without checking whether the page
        // defines that function.
        int status;
        switch (netType) {
            case 0: {
                status = 0;
                break;
            }
            case 1: {
                status = 1;
                break;
            }
            default: {
                status = 2;
                break;
            }
        }
        if (webView != null) {
            webView.loadUrl("javascript:netStatusChange(" + status + ")");
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.text_title);
        webContainer = findViewById(R.id.web_container);
        titleContainer = findViewById(R.id.title_container);
        backButton = findViewById(R.id.btn_back);
    }

    private void initWebView() {
        // The address comes only from the launching intent; a missing extra leaves url null, which
        // resolvePageName reports as the unknown page.
        url = getIntent().getStringExtra("url");

        // Must run after url is read, because the name is derived from it, and before onResume
        // reports the name to analytics.
        resolvePageName();

        pageTitle = getIntent().getStringExtra("title");
        // For a search-results address, the title becomes a rounded search box with a leading icon
        // and a click listener. onClick then opens the search screen with the current title text.
        if (url != null && url.startsWith("https://m.app.example/search?q=")) {
            titleView.setBackgroundResource(R.drawable.round_white_bg_rect);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(28));
            params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_back);
            params.setMargins(0, 0, ScreenUtils.dpToPx(15), 0);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(getResources().getColor(R.color.gray_cccccc));
            titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(6));
            Drawable drawable = getResources().getDrawable(R.mipmap.abc_ic_search);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            titleView.setCompoundDrawables(drawable, null, null, null);
            titleView.setOnClickListener(this);
        }

        // The container loads the signed form of the URL and gets this activity as its listener.
        // The client-info provider supplies the app's user agent and returns no extra parameters.
        webViewContainer = new WebViewContainer(this, new SignedUrlBuilder(url).buildUrl(), this,
                new ClientInfoProvider() {
                    @Override
                    public String getUserAgent() {
                        return AppConfig.getUserAgent();
                    }

                    @Override
                    public String getExtraParams() {
                        return null;
                    }
                }, false,
                new FileChooserCallback() {
                    @Override
                    public void onShowFileChooser(ValueCallback<Uri[]> valueCallback) {
                        // Only one chooser request is tracked; a second request before a result
                        // replaces the first. Request code 4253 ties the result back to this
                        // callback in onActivityResult.
                        uploadCallbackArray = valueCallback;
                        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickIntent.setType("image/*");
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                        startActivityForResult(chooserIntent, 4253);
                    }
                });
        webView = webViewContainer.getWebView();
        WebSettings settings = webView.getSettings();
        // setMixedContentMode exists only from Lollipop on, hence the SDK guard. Compatibility
        // mode lets a secure page load some insecure subresources instead of blocking them all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The container fills webContainer. onNavigationItems later changes webContainer's top
        // padding when it reveals the title bar.
        webContainer.addView(webViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code; codes not handled here go to the superclass.
        String result = null;
        switch (requestCode) {
            case 10103:
            case 10104:
            case 11103:
            case 11104:
                // A null intent shows the cancel toast. Otherwise the data goes to
                // Tencent.onActivityResultData with ShareHelper.qqListener, but only when that
                // listener is set.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.cancel_share));
                } else {
                    if (ShareHelper.qqListener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, ShareHelper.qqListener);
                    }
                }
                // share results are also handed to the page's pending callback
            case 1120:
                // The "server_result" extra is pasted unquoted into a call to jsCallbackName, so
                // it must already be a valid JavaScript expression such as JSON. A null or empty
                // result calls nothing.
                if (data == null) {
                    result = null;
                } else {
                    result = data.getStringExtra("server_result");
                }
                if (webView != null && !StringUtils.isNullOrEmpty(result)) {
                    webView.loadUrl("javascript:" +
                            jsCallbackName + "(" + result + ")");
                }
                break;
            case 333:
                //选择照片回填输入框
                if (data != null) {
                    ArrayList<CustomGalleryBean> files = data.getParcelableArrayListExtra("all");
                    if (recyclerView != null) {
                        if (selectedImageAdapter != null) {
                            selectedImageAdapter.setItems(files);
                        }
                        if (files == null || files.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                    }
                }
                break;
            case 11101:
                // A null intent is treated as a cancelled login. Otherwise the data goes to the
                // bridge's auth listener, but only when both the bridge and the listener exist.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                } else {
                    if (jsBridge != null && jsBridge.getAuthListener() != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, jsBridge.getAuthListener());
                    }
                }
                break;
            case 1233:
                if (uploadCallback != null) {
                    Uri uri = null;
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        uri = data.getData();
                    }
                    uploadCallback.onReceiveValue(uri);
                    uploadCallback = null;
                }
                break;
            case 4253:
                // The page is always answered: a one-element array when a URI came back, or an
                // empty array on cancel or missing data. The field is then cleared so that a later
                // chooser starts fresh.
                if (uploadCallbackArray != null) {
                    Uri uri = null;
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        uri = data.getData();
                    }
                    if (uri != null) {
                        uploadCallbackArray.onReceiveValue(new Uri[]{uri});
                    } else {
                        uploadCallbackArray.onReceiveValue(new Uri[]{});
                    }
                    uploadCallbackArray = null;
                }
                break;
            case 45653:
                if (data != null) {
                    // 搜索页点击搜索词结果
                    String keyword = data.getStringExtra("kw");
                    // Keyword from the search screen opened in onClick. Blank keywords are
                    // ignored, and the keyword is encoded with Uri.encode, so "cat dog" becomes
                    // "cat%20dog". A keyword whose address equals the current one does not reload.
                    // pageTitle takes the keyword so onReceivedTitle can still show it if the load
                    // fails.
                    if (keyword != null && !StringUtils.isNullOrEmpty(keyword.trim())) {
                        String searchUrl = "https://m.app.example/search?q=" + Uri.encode(keyword);
                        if (!searchUrl.equals(url)) {
                            if (webView != null) {
                                pageTitle = keyword;
                                url = searchUrl;
                                webView.loadUrl(url);
                            }
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView is null until bindViews runs, so it is checked first. super.setTitle always
        // runs, so the activity's own title stays in step with the bar.
        if (titleView != null) {
            titleView.setText(title);
        }
        super.setTitle(title);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Walks the web history first and leaves the activity only when there is no earlier page.
        // The on-screen back button, handled in onClick, finishes directly instead.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The hook runs before webView.onPause so the script executes while the view is still
            // active. The JavaScript guard means pages without viewDidDisappear raise no error.
            webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
            webView.onPause();
        }
        MobclickAgent.onPageEnd(pageName);
        StatService.trackEndPage(GifApplication.getInstance(), pageName);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Mirror of onPause: the view is resumed before the appear hook is loaded, so the
            // script runs in an active view.
            webView.onResume();
            webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
        }
        MobclickAgent.onPageStart(pageName);
        StatService.trackBeginPage(GifApplication.getInstance(), pageName);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The web view is destroyed before the activity's own teardown, so no later calls
            // reach it through this activity.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        // Every start, including a navigation inside the page, shows the progress indicator again
        // and re-arms firstLoad.
        showProgress();
        firstLoad = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (firstLoad) {
            hideProgress();
            firstLoad = false;
        }
    }

    @Override
    public void onTouch(WebView view, MotionEvent event) {

    }

    @Override
    public void onLoadFailed(WebView view, String url) {
        // Stores the failed address so the bridge's refresh reloads it. Also flags the failure,
        // which onReceivedTitle reads.
        this.url = url;
        loadFailed = true;
    }

    @Override
    public void setupJsBridge(final WebView view, String url) {
        // The bridge is created once and reused across calls. Its overrides capture this
        // activity's fields, so they always act on the current webView, dialogs and comment bar.
        if (jsBridge == null) {
            jsBridge = new JsBridge(this, view) {

                @Override
                protected void onCommentInput(JSInput input) {
                    // An existing dialog is reused while it is still attached to the fragment
                    // manager; otherwise a new one is created.
                    if (input.show) {
                        if (inputDialog == null || !inputDialog.isAdded()) {
                            inputDialog = new TextInputDialog();
                        }
                        // The listener is replaced on every call so that submitted text goes to
                        // this input's callback. JSONObject.quote makes the text arrive as one
                        // JavaScript string even when it contains quotes.
                        inputDialog.setListener(new TextInputDialog.TextInputListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSubmitted(String text) {
                                webView.loadUrl("javascript:" + input.callback + "(" + JSONObject.quote(text) + ")");
                            }
                        });
                        if (inputDialog.getDialog() == null ||
                                !inputDialog.getDialog().isShowing()) {
                            inputDialog.show(getSupportFragmentManager(), "input_dialog");
                        }
                        // clear runs before defContent, so a non-empty default wins: clear set
                        // with defContent "hi" leaves "hi" in the box.
                        if (input.clear) {
                            inputDialog.setInitialText(null);
                        }
                        if (!TextUtils.isEmpty(input.defContent)) {
                            inputDialog.setInitialText(input.defContent);
                        }
                    } else {
                        if (inputDialog != null) {
                            inputDialog.dismiss();
                        }
                    }
                }

                @Override
                public void refresh() {
                    // WebView calls are moved to the main thread. If there is history, the view
                    // goes back one page. Otherwise it reloads the stored url with the "?*+"
                    // sequence removed and re-signed, which after onLoadFailed is the failed
                    // address.
                    ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                        @Override
                        protected void execute() {
                            if (view == null) {
                                return;
                            }
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                webView.loadUrl(new SignedUrlBuilder(WebViewActivity.this.url.replace("?*+", "")).buildUrl());
                            }


                        }
                    });
                }

                @Override
                protected void onLoginResult(final String result) {
                    if (webView != null) {
                        // The login result is pasted unquoted into showLoginPanelCallback, so it
                        // must be a JavaScript literal. The call is posted to the main thread.
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                webView.loadUrl("javascript:showLoginPanelCallback(" + result + ")");
                            }
                        });
                    }
                }

                @Override
                public void onLoginStatus(final String status) {
                    if (webView != null) {
                        // The status is pasted unquoted into checkLoginStatusCallback, and the
                        // call runs on the main thread like the login result.
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                webView.loadUrl("javascript:checkLoginStatusCallback(" + status + ")");
                            }
                        });
                    }
                }

                @Override
                public void onNavigationItems(final List<JSNavigationItems> items) {
                    // A null or empty list changes nothing. The first non-empty call reveals the
                    // title bar and pads the web content down by 44dp so the bar does not cover
                    // it.
                    if (items != null && !items.isEmpty()) {
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                if (titleContainer.getVisibility() == View.GONE) {
                                    titleContainer.setVisibility(View.VISIBLE);
                                    webContainer.setPadding(0, ScreenUtils.dpToPx(44), 0, 0);
                                }
                                LinearLayout itemsLayout = findViewById(R.id.view_stub);
                                // The row is rebuilt from scratch on each call, so a new item list
                                // replaces the old one rather than adding to it.
                                itemsLayout.removeAllViews();
                                for (final JSNavigationItems item : items) {
                                    // Items with neither a title nor an icon are skipped. A title
                                    // takes priority, so an item with both shows text only.
                                    if (item != null && (!StringUtils.isNullOrEmpty(item.title) || !StringUtils.isNullOrEmpty(item.icon))) {
                                        if (!StringUtils.isNullOrEmpty(item.title)) {
                                            TextView textView = new TextView(WebViewActivity.this);
                                            textView.setTextColor(getResources().getColor(R.color.gray_222222));
                                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                            textView.setText(item.title);
                                            textView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (webView != null) {
                                                        // The item's callback is called with no arguments; a
                                                        // null callback name would be loaded as-is.
                                                        webView.loadUrl("javascript:" + item.callback + "()");
                                                    }
                                                }
                                            });
                                            itemsLayout.addView(textView);
                                        } else if (!StringUtils.isNullOrEmpty(item.title) && !StringUtils.isNullOrEmpty(item.icon) || StringUtils.isNullOrEmpty(item.icon)) {

                                        } else {
                                            // With no title, the outer check guarantees an icon.
                                            // Its Base64 text is decoded into a bitmap and shown
                                            // fit-centered in a 30dp square. Taps call the item's
                                            // callback with no arguments.
                                            ImageView imageView = new ImageView(WebViewActivity.this);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (webView != null) {
                                                        webView.loadUrl("javascript:" + item.callback + "()");
                                                    }

                                                }
                                            });
                                            byte[] iconBytes = Base64.decode(item.icon.getBytes(), Base64.DEFAULT);
                                            Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                                            imageView.setImageBitmap(icon);
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(30), ScreenUtils.dpToPx(30));
                                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            itemsLayout.addView(imageView, layoutParams);
                                        }

                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                protected void onPostFeed(JSCallback callback) {
                    // Only the latest name is kept, so a second post request before a result means
                    // only the newer callback is answered.
                    jsCallbackName = callback.callback;
                    PostActivity.start(WebViewActivity.this);
                }

                @Override
                protected void onPostComment(final JSMediaComment comment) {
                    // A null comment is ignored. The comment bar is inflated only on the first
                    // request. The keyboard opens only when comment.call is set. The hint names
                    // the author being replied to, or shows the default prompt.
                    if (comment != null) {
                        replyComment = comment;
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                if (inputContainer == null) {
                                    addCommentInput(comment);
                                }
                                if (comment.call && editText != null) {
                                    if (inputMethodManager == null) {
                                        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    }
                                    editText.requestFocus();
                                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                }
                                if (!StringUtils.isNullOrEmpty(comment.replytoAuthorNick)) {
                                    editText.setHint("回复" + comment.replytoAuthorNick + ":");
                                } else {
                                    editText.setHint(getResources().getString(R.string.add_comment));
                                }
                            }
                        });
                    }
                }

                @Override
                protected void onMagicImage(final JSMagic magic) {
                    // Follows the same reuse rule as the comment dialog. The confirm listener is
                    // replaced each time so the result goes to this request's callback, quoted and
                    // sent on the main thread.
                    if (magicDialog == null || !magicDialog.isAdded()) {
                        magicDialog = new MagicDialog();
                    }
                    magicDialog.setCallback(new MagicDialog.MagicCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm(final String input) {
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    webView.loadUrl("javascript:" + magic.callback + "(" + JSONObject.quote(input) + ")");
                                }
                            });
                        }
                    });
                    // A preset word is applied only when non-empty; otherwise the dialog keeps
                    // whatever preset it already had.
                    if (!StringUtils.isNullOrEmpty(magic.word)) {
                        magicDialog.setPresetName(magic.word);
                    }
                    if (magicDialog.getDialog() == null ||
                            !magicDialog.getDialog().isShowing()) {
                        magicDialog.show(getSupportFragmentManager(), "tag_magic");
                    }
                }
            };
        }
        // The interface is added on every call to whatever view is passed in, under "JSInterface",
        // the name page scripts use to reach the bridge.
        view.addJavascriptInterface(jsBridge, "JSInterface");
    }

    // 输入评论信息
    private void addCommentInput(JSMediaComment comment) {
        // A ViewStub removes itself from the layout once inflated, so this method may run only
        // once. onPostComment ensures that by checking inputContainer first.
        ViewStub viewStub = findViewById(R.id.view_stub_input);
        viewStub.setLayoutResource(R.layout.part_comment_input);
        inputRoot = (InputRootRelativeLayout) viewStub.inflate();
        inputContainer = inputRoot.findViewById(R.id.anim_container);
        recyclerView = inputRoot.findViewById(R.id.recycle_view);
        editText = inputRoot.findViewById(R.id.edit_content);
        okButton = inputRoot.findViewById(R.id.btn_dialog_ok);
        addMediaButton = inputRoot.findViewById(R.id.btn_add_media);
        cancelButton = inputRoot.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // The cancel button shows only while the keyboard is up; it hides the keyboard without
        // clearing the text or the selected media.
        inputRoot.setOnKeyBoardChangeListener(new InputRootRelativeLayout.KeyBoardChangeListener() {
            @Override
            public void onKeyBoardChanged(boolean isShow, int keyboardHeight, int oldKeyBoardHeight) {
                if (isShow) {
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });
        selectedImageAdapter = new SelectedMediaAdapter(WebViewActivity.this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(selectedImageAdapter);
        selectedImageAdapter.setListener(new SelectedMediaAdapter.SelectedMediaListener() {
            @Override
            public void onItemClick(int position) {

            }

            @Override
            public void onItemRemove(int position) {
                // When the last selected item is removed, the strip is hidden, matching the
                // empty-selection handling for request code 333.
                if (selectedImageAdapter.getItemCount() < 1) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });

        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking media requires a stored access token; without one, a login dialog opens
                // and the gallery does not. The gallery receives the current selection and request
                // code 333, which onActivityResult handles.
                if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                    LoginDialog dlg = new LoginDialog();
                    dlg.show(getSupportFragmentManager(), "webview_login");
                } else {
                    ArrayList<CustomGalleryBean> selected =
                            selectedImageAdapter != null ? selectedImageAdapter.getItems() : null;
                    CustomGalleryActivity.start(WebViewActivity.this, 9, 333, selected);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a token, the comment is submitted at once. Otherwise the login dialog
                // opens, and a successful login submits replyComment on the main thread.
                if (!StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                    submitComment(replyComment);
                } else {
                    // The dialog and its callback are created once. The callback reads
                    // replyComment only when login succeeds, so it submits the latest target
                    // rather than the one current when the dialog was created.
                    if (loginDialog == null) {
                        loginDialog = new LoginDialog();
                        loginDialog.setCallback(new LoginDialog.LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                    @Override
                                    protected void execute() {
                                        submitComment(replyComment);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onLoginFailure() {

                            }
                        });
                    }
                    loginDialog.show(getSupportFragmentManager(), "webview_login");
                }
            }
        });

        // Hands inputContainer to the root layout as the view it moves, which sits alongside the
        // keyboard listener registered above.
        inputRoot.setMoveView(inputContainer);
    }

    /**
     * 提交评论内容，如果有图片需要先上传他们至服务器
     */
    private void submitComment(final JSMediaComment comment) {
        // With images, the upload runs first and onComplete posts the returned image ids; cancel
        // and error do nothing. Without images, the text alone is posted. The toast appears only
        // when both are empty.
        Editable content = editText.getText();
        ArrayList<CustomGalleryBean> imgList = selectedImageAdapter.getItems();
        boolean noText = content == null || TextUtils.isEmpty(content);
        boolean noImages = imgList == null || imgList.isEmpty();
        if (!noText || !noImages) {
            if (imgList != null && imgList.size() > 0) {
                final UploadDialog uploadDialog = new UploadDialog();
                uploadDialog.setListener(new UploadDialog.UploadCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete(String imgIds) {
                        postComment(imgIds, comment);
                    }
                });
                uploadDialog.show(getSupportFragmentManager(), "show_upload_progress");
                uploadDialog.startUpload(imgList);
            } else {
                // Whitespace-only text with no images returns silently. For example, "   " has
                // length 3, so it passes the emptiness test above, but it trims to empty, so there
                // is no toast and no request.
                if (content == null || TextUtils.isEmpty(content.toString().trim())) {
                    return;
                }
                postComment(null, comment);
            }
        } else {
            ToastUtils.showToast("评论不能为空");
        }
    }

    /**
     * post comment
     */
    private void postComment(String imageIds, final JSMediaComment comment) {
        // Nothing is sent when there is no target, or when the bar was never built and so has no
        // text or images.
        if (comment == null || inputContainer == null) {
            return;
        }
        SignedUrlBuilder urlBuilder = new SignedUrlBuilder("https://api.app.example/v3.0/post/createComment");
        urlBuilder.addAuthParams();
        // post_id is always sent. The optional fields below are added after the callbacks are set
        // but before execute, so they are part of this request.
        HttpRequest<String> request = new
                HttpRequest<String>()
                .setUrl(urlBuilder.buildSignedUrl())
                .setResponseType(null)
                .setMethod("POST")
                .addFormField("post_id", comment.postId)
                .setCallback(new HttpRequest.Callback<String>() {
                    @Override
                    public void onError(final Exception e) {
                        // The error is wrapped in a JSON text with code 500, then quoted again, so
                        // the page callback receives a string. For example, message "timeout"
                        // arrives as the string {"request":null,"code":500,"message":"timeout"}.
                        // On success, the response is passed as a raw literal instead.
                        ToastUtils.showToast(e.getMessage());
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                if (webView != null) {
                                    String body = "{\"request\":null,\"code\":500,\"message\":" +
                                            JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                                    webView.loadUrl("javascript:" + comment.callback +
                                            "(" + JSONObject.quote(body) + ")");
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final String response, BaseBean.Pagination pagination) {
                        ToastUtils.showToast("发送成功啦～");
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                if (webView != null) {
                                    // After the page callback, the bar is reset: images cleared,
                                    // strip hidden, text emptied and keyboard closed. A later
                                    // comment therefore starts empty.
                                    webView.loadUrl("javascript:" + comment.callback +
                                            "(" + response + ")");
                                }
                                selectedImageAdapter.clearItems();
                                recyclerView.setVisibility(View.GONE);
                                editText.setText(null);
                                if (inputMethodManager == null) {
                                    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                }
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });

                    }
                });
        // comment_id is added only for replies. content is added only when the text is not blank.
        // imgs is added only when the upload returned ids.
        if (!TextUtils.isEmpty(comment.replytoCommentId)) {
            request.addFormField("comment_id", comment.replytoCommentId);
        }
        if (editText.getText() != null) {
            String message = editText.getText().toString();
            if (!StringUtils.isNullOrEmpty(message.trim())) {
                request.addFormField("content", message);
            }
        }
        if (imageIds != null && !StringUtils.isNullOrEmpty(imageIds)) {
            request.addFormField("imgs", imageIds);
        }
        request.execute();
    }

    @Override
    public void onPageLoaded(WebView view, String url) {

    }

    @Override
    public void onVisibilityChanged(int visibility) {

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Titles that are empty or look like URLs blank the bar.
        if (!StringUtils.isNullOrEmpty(title) && !title.startsWith("http://") && !title.startsWith("https://")) {
            // After a failed load with a usable pageTitle, an error title ("error" or the
            // can't-open text) is replaced by pageTitle. Only "error" clears loadFailed, so the
            // other form keeps being replaced on later reports. For example, with pageTitle
            // "Cats", a failure followed by "error" shows "Cats" and clears the flag.
            if (pageTitle != null && !StringUtils.isNullOrEmpty(pageTitle.trim()) && loadFailed &&
                    ("error".equals(title) || (title != null && title.contains("网页无法打开")))) {
                setTitle(pageTitle);
                if ("error".equals(title)) {
                    loadFailed = false;
                }
            } else {
                // Any other title is shown and stored, so it becomes the fallback for the next
                // failed load.
                this.setTitle(title);
                pageTitle = title;
            }
        } else {
            this.setTitle(null);
        }
    }

    private void resolvePageName() {
        // Prefixes are tested in order and the first match wins. Both magic detail prefixes are
        // checked before the general magic prefix, which also matches them; checked first, it
        // would label both detail pages as the general page. A null, empty or unmatched address
        // gets the unknown-page name.
        if (StringUtils.isNullOrEmpty(url)) {
            pageName = "未知页面";
        } else if (url.startsWith("https://m.app.example/flow/recommend")) {
            pageName = "首页-推荐";
        } else if (url.startsWith("https://m.app.example/flow/follow")) {
            pageName = "首页-关注";
        } else if (url.startsWith("https://m.app.example/flow/emoji")) {
            pageName = "首页-表情";
        } else if (url.startsWith("https://m.app.example/flow/jiong")) {
            pageName = "首页-囧途";
        } else if (url.startsWith("https://m.app.example/flow/suit")) {
            pageName = "首页-套图";
        } else if (url.startsWith("https://m.app.example/magic/detail?text=")) {
            pageName = "神配图文字合成结果页";
        } else if (url.startsWith("https://m.app.example/magic/detail?id=")) {
            pageName = "神配图素材点击结果页";
        } else if (url.startsWith("https://m.app.example/magic")) {
            pageName = "神配图";
        } else if (url.startsWith("https://m.app.example/favor/list")) {
            pageName = "我的收藏";
        } else if (url.startsWith("https://m.app.example/feedback")) {
            pageName = "意见反馈";
        } else if (url.startsWith("https://m.app.example/about")) {
            pageName = "关于示例应用";
        } else if (url.startsWith("https://www.app.example/relief")) {
            pageName = "使用条款";
        } else if (url.startsWith("https://www.app.example/api")) {
            pageName = "api申请";
        } else if (url.startsWith("https://m.app.example/search?q=")) {
            pageName = "搜索结果页";
        } else if (url.startsWith("https://m.app.example/package")) {
            pageName = "表情包页面";
        } else if (url.startsWith("https://m.app.example/gif")) {
            pageName = "动图详情页";
        } else {
            pageName = "未知页面";
        }
    }

    @Override
    public void onClick(View v) {
        // The back button finishes the activity outright, without walking the web history. A title
        // tap passes the current title text as the prefilled keyword to the search screen with
        // code 45653, which onActivityResult handles.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.text_title:
                CharSequence charSequence = titleView.getText();
                String keyWord = null;
                if (charSequence != null) {
                    keyWord = charSequence.toString();
                }
                SearchActivity.Companion.openSearchForResult(this, keyWord, 45653);
                break;
        }
    }
}
