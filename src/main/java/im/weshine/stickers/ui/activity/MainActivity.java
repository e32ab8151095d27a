/*
 * Hosts the home screen: a ViewPager of lazily loaded tab fragments bound to a sliding tab strip,
 * plus background work that starts when the activity is created. onCreate checks for an app update
 * and requests storage permission, then findViews, setupTabs and onLayoutReady build the pager.
 * setupTabs also registers a message-badge receiver, uploads the push token and schedules the
 * splash ad fetch through the handler five seconds later. The chosen ad image is downloaded into a
 * cache folder named after its expiry time, and a daemon thread deletes folders whose expiry has
 * passed. An accepted update is downloaded by the system DownloadManager, and the installer opens
 * when the matching completion broadcast arrives.
 */
package im.weshine.stickers.ui.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.bean.AdsInfo;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.UpdateInfo;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.custom.slidingtab.FixedIndicatorView;
import im.weshine.stickers.ui.custom.slidingtab.SlidingTabBinder;
import im.weshine.stickers.ui.dialog.UpdateDialog;
import im.weshine.stickers.ui.fragment.LazyFragment;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DateUtils;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity {
	private ViewStub splashStub;
	private RelativeLayout rootContainer;
	private ViewPager viewPager = null;
	private FixedIndicatorView pagerTab;
	private HomeTabAdapter pagerAdapter = null;
	/**
	 * Assigned only in downloadApk; holds the listener that waits for the enqueued update download
	 * to finish.
	 */
	private BroadcastReceiver downloadReceiver;
	/**
	 * 监听是否有新的消息
	 */
	private BroadcastReceiver messageReceiver;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 means the first press
	 * always shows the hint.
	 */
	private long lastBackPressTime = 0L;
	/**
	 * Tab requested through the "tab" extra, -1 when the extra is absent; every place that applies
	 * it first checks it against the adapter's page count.
	 */
	private int tabIndex;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing instance, so the tab
	 * extra is read either in onNewIntent or in a fresh onCreate.
	 */
	public static void start(Context context, int tab) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("tab", tab);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Also sets is_splash; onCreate reads it with a default of true when the extra is missing.
	 */
	public static void start(Context context, boolean isSplash, int tab) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("tab", tab);
		intent.putExtra("is_splash", isSplash);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}


	/**
	 * Handler created with the activity and switched on message codes: 22224 inflates the content
	 * layout into the stub and rebuilds the pager, 33333 sends the user to the launcher home
	 * screen, and 1111 starts the splash ad request. onPause removes all three if they are still
	 * pending.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 22224:
					// The stub is inflated only while one is held; otherwise the message does
					// nothing.
					if (splashStub != null) {
						splashStub.setLayoutResource(R.layout.part_activity_main_content);
						splashStub.inflate();
						findViews();
						setupTabs();
						onLayoutReady();
					}

					break;
				case 33333:
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(homeIntent);
					break;
				case 1111:
					loadSplashAds();
					break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sends nothing when no push token is stored; otherwise posts the token, plus the user id when
	 * one is saved, to a signed URL without handling the response.
	 */
	private void uploadPushToken() {
		String token = UserPrefs.getPushToken();
		if (!TextUtils.isEmpty(token)) {
			SignedUrlBuilder builder = new SignedUrlBuilder("https://api.app.example/v3.0/getpushtoken");
			HttpRequest<Object> request = new HttpRequest<>();
			request.setMethod("POST")
					.setUrl(builder.buildSignedUrl())
					.addFormField("token", token);
			String uid = UserPrefs.getUserId();
			if (!TextUtils.isEmpty(uid)) {
				request.addFormField("uid", uid);
			}
			request.execute();
		}
	}

	/**
	 * Callable from any thread because the switch is posted to the main thread. The runnable reads
	 * the field, not the argument, so if two calls come close together both runnables use the
	 * later tab. The switch is skipped while the pager is not built or the index is outside
	 * 0..count-1.
	 */
	public void selectTab(int tab) {
		this.tabIndex = tab;
		ThreadUtils.runOnMainThread(new ThrowingRunnable() {
			@Override
			protected void execute() {
				if (tabIndex >= 0 && pagerAdapter != null && tabIndex < pagerAdapter.getCount() && viewPager != null) {
					viewPager.setCurrentItem(tabIndex);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A missing extra gives -1, which fails the range check below and leaves the current tab
		// unchanged.
		tabIndex = intent.getIntExtra("tab", -1);
		super.onNewIntent(intent);
		if (tabIndex >= 0 && pagerAdapter != null && tabIndex < pagerAdapter.getCount() && viewPager != null) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	/**
	 * An instance field that starts as true, so the update check and permission request run once
	 * for each activity instance, including each recreation.
	 */
	private boolean firstLaunch = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabIndex = getIntent().getIntExtra("tab", -1);
		setContentView(R.layout.activity_main);
		if (firstLaunch) {
			firstLaunch = false;
			if (getIntent().getBooleanExtra("is_splash", true)) {
			}
			checkUpdate();
			MainPermissionHelper.requestStoragePermission(this);
		}
		
		// findViews must run before setupTabs, which dereferences pagerTab and viewPager without
		// null checks.
		findViews();
		setupTabs();
		onLayoutReady();
	}

	private void findViews() {
		pagerTab = findViewById(R.id.pager_tab);
		viewPager = findViewById(R.id.view_pager);
		rootContainer = findViewById(R.id.root_container);
	}

	/**
	 * Each call creates a new adapter and registers a new message receiver into messageReceiver,
	 * so it must follow findViews.
	 */
	private void setupTabs() {
		pagerAdapter = new HomeTabAdapter(getSupportFragmentManager());

		pagerTab.setIndicatorPadding(ScreenUtils.dpToPx(9.0F), ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(16.0F));

		// 监听是否有新的消息
		IntentFilter filter = new IntentFilter("im.weshine.gif.user.msg");
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (pagerTab != null) {
					// Badge index 3 on the tab strip follows the has_msg extra; a broadcast
					// without the extra hides the badge.
					pagerTab.setBadgeVisible(intent.getBooleanExtra("has_msg", false), 3);
				}
			}
		};
		registerReceiver(messageReceiver, filter);

		// Keeps three pages on each side of the current one alive, so with four or fewer tabs no
		// fragment is destroyed while swiping.
		viewPager.setOffscreenPageLimit(3);
		SlidingTabBinder binder = new SlidingTabBinder(pagerTab, viewPager);
		// Off-screen fragments are created but not loaded; selecting a tab calls onLazyLoad on the
		// fragment at the pager's current item.
		binder.setOnTabSelectedListener(new SlidingTabBinder.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				if (viewPager != null && pagerAdapter != null) {
					LazyFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
					if (fragment != null) {
						fragment.onLazyLoad();
					}
				}
			}
		});
		binder.setAdapter(pagerAdapter);

		// Saves the running version code when none is saved yet (0) or when it differs from the
		// saved one.
		int prevCode = UserPrefs.getAppVersionCode();
		int currentCode = DeviceUtils.getAppVersionCode();
		if (prevCode == 0) {
			UserPrefs.setAppVersionCode(currentCode);
		} else if (prevCode != currentCode) {
			UserPrefs.setAppVersionCode(currentCode);
		}

		// Delays the splash ad fetch by 5000 ms; if onPause runs before then, the pending fetch is
		// cancelled.
		handler.sendEmptyMessageDelayed(1111, 5000);

		// Uses > 0 rather than >= 0 because page 0 is already the pager's initial item.
		if (tabIndex > 0 && tabIndex < pagerAdapter.getCount()) {
			viewPager.setCurrentItem(tabIndex);
		}

		uploadPushToken();

		StatService.trackCustomKVEvent(this, "首页", null);
	}

	/**
	 * Only the fragment currently shown is told about connectivity changes; off-screen fragments
	 * are not notified.
	 */
	@Override
	protected void onNetworkChanged(int status) {
		super.onNetworkChanged(status);
		if (viewPager != null && pagerAdapter != null) {
			LazyFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
			if (fragment != null) {
				fragment.onNetworkChanged(status);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MainPermissionHelper.onRequestPermissionResult(this, requestCode, grantResults);
	}

	private void onLayoutReady() {
	}

	/**
	 * Errors are ignored, so the previously saved ad and cached image stay as they were.
	 */
	private void loadSplashAds() {
		SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder("https://api.app.example/v3.0/splash");
		new HttpRequest<List<AdsInfo>>()
				.setUrl(signedUrlBuilder.buildSignedUrl())
				.setResponseType(new TypeToken<BaseBean<List<AdsInfo>>>(){}.getType())
				.setCallback(new HttpRequest.Callback<List<AdsInfo>>() {
					@Override
					public void onSuccess(List<AdsInfo> data, BaseBean.Pagination pagination) {
						cacheSplashAd(data);
					}

					@Override
					public void onError(Exception e) {

					}
				}).execute();
	}

	/**
	 * Picks one ad and downloads its image. An ad qualifies when it has a non-empty x image URL
	 * and an end time still in the future, and the earliest start among those wins. For example,
	 * unexpired ads starting at 10:00 and 09:00 select the 09:00 one. A null or empty list, or no
	 * qualifying ad with an id, clears the saved ad. A date that fails to parse throws
	 * ParseException, which ends the whole pass without saving or clearing anything.
	 */
	private void cacheSplashAd(List<AdsInfo> adsInfos) {
		if (adsInfos == null || adsInfos.isEmpty()) {
			UserPrefs.clearAdInfo();
		} else {
			AdsInfo info = null;
			long startTime = 0;
			try {
				// Runs on a daemon thread in parallel with the selection below. It removes only
				// folders whose end time has already passed, so the new target folder, whose end
				// time is still in the future, is kept.
				cleanCache();
				// 选出未过期且开始时间最早的广告
				for (AdsInfo adsInfo : adsInfos) {
					if (adsInfo != null && adsInfo.imgurl != null && !TextUtils.isEmpty(adsInfo.imgurl.x)) {
						Date endDate = DateUtils.parseDate(adsInfo.endDateTime, "yyyy-MM-dd HH:mm:ss");
						long end = endDate.getTime();
						if (end > System.currentTimeMillis()) {
							// Path is <ad cache dir>/<end millis>/<id>, so the folder name records
							// the expiry that cleanCache compares against the current time.
							adsInfo.image = AppConfig.adCacheDir + "/" + end + "/" + adsInfo.id;
							Date startDate = DateUtils.parseDate(adsInfo.startDateTime, "yyyy-MM-dd HH:mm:ss");
							long start = startDate.getTime();
							// The first qualifying ad is always taken; a later one replaces it
							// only with a strictly earlier start, so on a tie the earlier list
							// entry stays.
							if (info == null || start < startTime) {
								info = adsInfo;
								startTime = start;
							}
						}
					}
				}

				if (info != null && !TextUtils.isEmpty(info.id)) {
					// Saves and downloads again only when the id or lastmodify differs from the
					// saved ad, so an unchanged ad is fetched only once.
					if (!info.id.equals(UserPrefs.getAdId()) || info.lastmodify != UserPrefs.getAdLastModify()) {
						UserPrefs.saveAdInfo(new AdInfoL(info));
						String path = info.image;
						File targetFile = new File(path);
						String url = null;
						// Picks the image variant by screen density: 4.0 and above takes xxx, 3.0
						// up to 4.0 takes xx, and below 3.0 takes x. For example, density 3.5
						// selects xx. An empty variant falls back to x, which the filter above has
						// already required to be non-empty.
						if (ScreenUtils.density >= 4.0) {
							url = info.imgurl.xxx;
						} else if (ScreenUtils.density < 4.0 && ScreenUtils.density >= 3.0) {
							url = info.imgurl.xx;
						} else {
							url = info.imgurl.x;
						}

						if (TextUtils.isEmpty(url)) {
							url = info.imgurl.x;
						}

						FileUtils.ensureFileExists(targetFile);
						HttpRequest.download(url, targetFile);
					}
				} else {
					UserPrefs.clearAdInfo();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes loose files in the ad cache directory, and each sub-folder whose name parses as a
	 * millisecond time earlier than now. A folder with a non-numeric name throws
	 * NumberFormatException, which is caught, so that folder is kept.
	 */
	private void cleanCache() {
		ThreadUtils.startDaemon(new Thread() {
			@Override
			public void run() {
				File cacheDir = new File(AppConfig.adCacheDir);
				if (cacheDir.exists() && cacheDir.isDirectory()) {
					File[] files = cacheDir.listFiles();
					for (File file : files) {
						if (file.isFile()) {
							file.delete();
						} else {
							String name = file.getName();
							try {
								if (Long.parseLong(name) < System.currentTimeMillis()) {
									FileUtils.deleteRecursive(file.getPath());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Shows the update dialog only when the server's versionCode is higher than the installed one;
	 * an equal or lower code, a null body or a request error shows nothing.
	 */
	private void checkUpdate() {
		SignedUrlBuilder builder = new SignedUrlBuilder("https://api.app.example/v3.0/update");
		new HttpRequest<UpdateInfo>()
				.setUrl(builder.buildSignedUrl())
				.setResponseType(UpdateInfo.class)
				.setCallback(new HttpRequest.Callback<UpdateInfo>() {
					@Override
					public void onSuccess(final UpdateInfo info, BaseBean.Pagination pagination) {
						if (info != null && info.versionCode > DeviceUtils.getAppVersionCode()) {
							//显示升级提示窗
							UpdateDialog dialog = new UpdateDialog();
							dialog.setContent(info.msg);
							dialog.setListener(new UpdateDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
									// When the apk URL is empty, confirming starts no download.
									if (!TextUtils.isEmpty(info.apk)) {
										// 下载apk
										downloadApk(info.apk);
									}
								}
							});
							dialog.show(getSupportFragmentManager(), "update_dialog");
						}
					}

					@Override
					public void onError(Exception e) {

					}
				})
				.execute();
	}

	/**
	 * Queues the APK with DownloadManager on Wi-Fi only, then registers a receiver for
	 * ACTION_DOWNLOAD_COMPLETE. That broadcast is sent for every finished download, so the
	 * receiver compares ids and launches the installer only for this one.
	 */
	private void downloadApk(String url) {
		if (!TextUtils.isEmpty(url)) {
			final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);

			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setMimeType("application/vnd.android.package-archive");
			// Below Android N the file is saved as update.apk in the public Downloads folder and
			// installed from a file path. From N on, the manager's default location is used and
			// the installer gets a content URI with read permission instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");
			}

			final long downloadId = downloadManager.enqueue(request);

			downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (downloadId == id) {
						Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
						Intent install = new Intent(Intent.ACTION_VIEW);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							install.setDataAndType(uri, "application/vnd.android.package-archive");
						} else {
							String path = FileUtils.getPathFromUri(uri);
							install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
						}
						startActivity(install);
					}
				}
			};
			IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(downloadReceiver, filter);
		} else {
			ToastUtils.showToast("下载出错了");
		}

	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits. For example, a press 1500 ms after the hint calls
		// super, while a press after 2500 ms shows the hint again and resets the timer.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, "再次点击返回退出应用", Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Pending handler work is dropped when the screen is left, so the ad fetch and the jump to
		// the home screen do not fire in the background.
		super.onPause();
		if (handler.hasMessages(22224)) {
			handler.removeMessages(22224);
		}

		if (handler.hasMessages(1111)) {
			handler.removeMessages(1111);
		}

		if (handler.hasMessages(33333)) {
			handler.removeMessages(33333);
		}
	}

	@Override
	protected void onDestroy() {
		if (handler.hasMessages(33333)) {
			handler.removeMessages(33333);
		}
		if (messageReceiver != null) {
			try {
				// unregisterReceiver throws for a receiver that is not registered; the exception
				// is caught so destruction continues.
				unregisterReceiver(messageReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	void onStorageDenied() {
		ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法完成");
	}

	void warnStorageNotWorking() {
		ToastUtils.showToast("缺少外部存储空间读写权限，部分功能无法正常工作");
	}

	/**
	 * Resets the cache directory paths and calls getWeshineUuid only for its side effect,
	 * discarding the result.
	 */
	void initStorage() {
		AppConfig.resetCacheDirs();
		DeviceUtils.getWeshineUuid();
	}

	void runPermissionRetry(permissions.dispatcher.PermissionRequest callback) {
		// Continues the pending permission request immediately, without showing any rationale.
		callback.proceed();
	}
}
