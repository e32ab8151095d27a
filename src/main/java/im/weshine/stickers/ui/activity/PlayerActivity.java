/*
 * Full-screen activity that shows a web page inside a WebViewContainer and lets the page drive
 * native features through a JsBridge exposed as JSInterface. setupWebView signs the launch URL and
 * builds the container. The container reports back through this activity as its WebViewListener,
 * which toggles the progress indicator, records load failures and installs the bridge. Native
 * events reach the page as javascript: URLs: network state, visibility, login results and comment
 * input. Video requests from the bridge load a cover image and a VideoFragment, and results from
 * Tencent SDK activities are passed to the matching listener.
 */
package im.weshine.stickers.ui.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import im.weshine.stickers.R;
import im.weshine.stickers.web.ClientInfoProvider;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;
import im.weshine.stickers.bean.JSInput;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.dialog.TextInputDialog;
import im.weshine.stickers.ui.fragment.video.VideoFragment;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

public class PlayerActivity extends BaseActivity implements View.OnClickListener, WebViewListener {
	private WebViewContainer webContainer;
	private FrameLayout containerLayout;
	private JsWebView webView;
	private JsBridge jsBridge;
	private TextInputDialog inputDialog;
	private SimpleDraweeView coverImage;
	/**
	 * The signed URL that was loaded; the bridge's refresh reloads it when there is no history to
	 * go back to.
	 */
	private String url;
	/**
	 * Last video sent by the page; a click on the cover opens it in Player2Activity only when its
	 * url is non-empty.
	 */
	private JSVideo currentVideo;
	private VideoFragment videoFragment;
	/**
	 * Set on every page start and cleared on the first finish afterwards, so hideProgress runs
	 * once per start even if finish is reported more than once.
	 */
	private boolean firstPageLoad = true;
	/**
	 * After a failed load, back leaves the activity instead of going back in web history, until
	 * the bridge's refresh clears the flag.
	 */
	private boolean loadFailed = false;

	public static void start(Context context, String url) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_player);
		findViews();
		setupWebView();
		bindListeners();
	}

	private void findViews() {
		containerLayout = findViewById(R.id.web_container);
		coverImage = findViewById(R.id.image_video);
	}

	/**
	 * Statuses 0 and 1 pass through unchanged and any other value becomes 2 before reaching
	 * netStatusChange; for example, status 5 reaches the page as 2. The base implementation is not
	 * called.
	 */
	@Override
	protected void onNetworkChanged(int status) {
		int state;
		switch (status) {
			case 0:
				state = 0;
				break;
			case 1:
				state = 1;
				break;
			default:
				state = 2;
				break;
		}
		if (webView != null) {
			webView.loadUrl("javascript:netStatusChange(" + state + ")");
		}
	}

	/**
	 * Reads the url extra, lets SignedUrlBuilder.buildUrl produce the address to load, and keeps
	 * it in url for refresh. Must run after findViews because the container is added to
	 * containerLayout.
	 */
	private void setupWebView() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		SignedUrlBuilder builder = new SignedUrlBuilder(url);
		url = builder.buildUrl();
		webContainer = new WebViewContainer(this, url, this, new ClientInfoProvider() {
			@Override
			public String getUserAgent() {
				return AppConfig.getUserAgent();
			}

			@Override
			public String getExtraParams() {
				return null;
			}
		}, false);

		webView = webContainer.getWebView();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Compatibility mode lets an HTTPS page load some HTTP resources, such as media, which
		// Lollipop and later otherwise block by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		settings.setSupportZoom(false);

		containerLayout.addView(webContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void bindListeners() {
		coverImage.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (!loadFailed && webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// The page is told it is disappearing before the WebView is paused, and onResume resumes
		// the WebView before telling the page it reappeared, so each script runs while the view is
		// active.
		if (webView != null) {
			webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
			webView.onPause();
		}
		MobclickAgent.onPageEnd("video_detail");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
		}
		MobclickAgent.onPageStart("video_detail");
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 10103, 10104, 11103 and 11104 go to ShareHelper.qqListener when the result is not
		// cancelled and carries data; otherwise a cancel toast is shown. Code 11101 goes to the
		// bridge's auth listener when data is present. Any other code falls through to the base
		// class.
		switch (requestCode){
			case 10103:
			case 10104:
			case 11103:
			case 11104:
				if(resultCode != RESULT_CANCELED && data != null) {
					if(ShareHelper.qqListener != null) {
						Tencent.onActivityResultData(requestCode, resultCode, data , ShareHelper.qqListener);
					}
				}else{
					ToastUtils.showToast(getString(R.string.cancel_share));
				}
				break;
			case 11101:
				if(data == null) {
					ToastUtils.showToast(getString(R.string.btn_cancel));
				}else {
					if(jsBridge != null && jsBridge.getAuthListener() != null) {
						Tencent.onActivityResultData(requestCode, resultCode, data, jsBridge.getAuthListener());
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.image_video:
				if (currentVideo != null && !TextUtils.isEmpty(currentVideo.url)) {
					Player2Activity.start(this, currentVideo);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageLoaded(WebView webView, String url) {

	}

	@Override
	public void onReceivedTitle(WebView webView, String title) {

	}

	@Override
	public void onPageStarted(WebView webView, String url) {
		showProgress();
		firstPageLoad = true;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		if (firstPageLoad) {
			hideProgress();
			firstPageLoad = false;
		}
	}

	@Override
	public void onTouch(WebView webView, MotionEvent motionEvent) {

	}

	/**
	 * Wraps the base context so the audio service is always taken from the application context;
	 * the AudioManager therefore holds the application, not this activity. Every other service
	 * resolves normally.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new ContextWrapper(newBase) {
			@Override
			public Object getSystemService(String name) {
				if (Context.AUDIO_SERVICE.equals(name))
					return getApplicationContext().getSystemService(name);
				return super.getSystemService(name);
			}
		});
	}

	@Override
	public void onLoadFailed(WebView webView, String url) {
		loadFailed = true;
	}

	@Override
	public void onVisibilityChanged(int visibility) {
	}

	/**
	 * The bridge is created once per activity and bound to the webView field. It is then added
	 * under the name JSInterface on every call, so the page reaches it as window.JSInterface.
	 */
	@Override
	public void setupJsBridge(WebView view, String url) {
		if (jsBridge == null) {
			jsBridge = new JsBridge(this, webView){
				@Override
				public void refresh() {
					// Posted to the main thread because WebView methods must run there. It clears
					// the failure flag, then goes back when history exists and otherwise reloads
					// the signed launch URL.
					ThreadUtils.runOnMainThread(new ThrowingRunnable() {
						@Override
						protected void execute() {
							if (PlayerActivity.this.webView != null) {
								loadFailed = false;
								if (PlayerActivity.this.webView.canGoBack()) {
									PlayerActivity.this.webView.goBack();
								} else {
									PlayerActivity.this.webView.loadUrl(PlayerActivity.this.url);
								}
							}
						}
					});
				}

				@Override
				protected void onLoginResult(final String result) {
					if (PlayerActivity.this.webView != null) {
						ThreadUtils.runOnMainThread(new ThrowingRunnable() {
							@Override
							protected void execute() {
								// result is inserted without quotes, so the page evaluates it as a
								// JavaScript expression, for example an object literal.
								PlayerActivity.this.webView.loadUrl("javascript:showLoginPanelCallback(" + result + ")");
							}
						});
					}
				}

				@Override
				public void onLoginStatus(final String status) {
					if (PlayerActivity.this.webView != null) {
						ThreadUtils.runOnMainThread(new ThrowingRunnable() {
							@Override
							protected void execute() {
								PlayerActivity.this.webView.loadUrl("javascript:checkLoginStatusCallback(" + status + ")");
							}
						});
					}
				}

				@Override
				protected void onCommentInput(final JSInput input) {
					// show reuses a single dialog and shows it only when it is not already
					// visible. clear empties the text, and a non-empty defContent then replaces
					// it, so clear combined with defContent shows defContent. When show is false,
					// a dialog created earlier is dismissed.
					if (input.show) {
						if (inputDialog == null) {
							inputDialog = new TextInputDialog();
						}
						inputDialog.setListener(new TextInputDialog.TextInputListener() {
							@Override
							public void onSubmitted(String content) {
								// 输入内容作为字符串字面量传给页面回调
								PlayerActivity.this.webView.loadUrl("javascript:" + input.callback + "(" + JSONObject.quote(content) + ")");
							}

							@Override
							public void onCancelled() {

							}
						});
						// getDialog returns null until the fragment has been shown once, so the
						// first request always shows it.
						if (inputDialog.getDialog() == null || !inputDialog.getDialog().isShowing()) {
							inputDialog.show(PlayerActivity.this.getSupportFragmentManager(), "input_dialog");
						}
						if (input.clear) {
							inputDialog.setInitialText(null);
						}
						if (!TextUtils.isEmpty(input.defContent)) {
							inputDialog.setInitialText(input.defContent);
						}
					} else if (inputDialog != null) {
						inputDialog.dismiss();
					}
				}

				@Override
				protected void onPlayVideo(final JSVideo video) {
					// The video is stored before loading so a later cover click opens it. The
					// cover image and loadVideo run on the main thread.
					currentVideo = video;
					ThreadUtils.runOnMainThread(new ThrowingRunnable() {
						@Override
						protected void execute() {
							ImageUtils.loadImage(coverImage, video.poster);
						}
					});
					if (videoFragment == null) {
						videoFragment = new VideoFragment();
						// commitNowAllowingStateLoss attaches the fragment immediately, so it
						// exists before loadVideo runs, and it does not throw after the activity's
						// state has been saved.
						PlayerActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.video_container, videoFragment).commitNowAllowingStateLoss();
					}
					ThreadUtils.runOnMainThread(new ThrowingRunnable() {
						@Override
						protected void execute() {
							videoFragment.loadVideo(video);
						}
					});
				}
			};
		}
		view.addJavascriptInterface(jsBridge, "JSInterface");
	}
}
