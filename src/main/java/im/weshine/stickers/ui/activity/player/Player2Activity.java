/*
 * Plays one video from the JSVideo passed in the "info" extra, with a SimpleMediaController
 * overlay that drives play, position and a fullscreen toggle. onCreate records whether the window
 * starts fullscreen, binds the views, reads the URL, then wires the player callbacks and starts
 * playback when a URL is present. Player errors are retried up to three times from the
 * controller's current position. The fullscreen toggle only requests a landscape or portrait
 * orientation; onConfigurationChanged then changes window flags, system UI and controller padding
 * for the new orientation. onPause stores the position and whether the video was playing, and
 * onResume restores both.
 */
package im.weshine.stickers.ui.activity.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.custom.SimpleMediaController;
import im.weshine.stickers.ui.custom.view.FixedVideoView;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

public class Player2Activity extends BaseActivity {

    private FixedVideoView videoView;
    private String videoUrl;
    /**
     * Position from mediaController.getCurrent(), saved in onPause and passed to seekTo in
     * onResume; 0 until the first pause.
     */
    private int savedPosition;
    /**
     * Tells onResume whether to call startPlay. It starts true and startPlayback sets it again, so
     * the first resume always plays; onPause sets it to the real playing state.
     */
    private boolean resumePending = true;

    private ProgressBar progressBar;

    private SimpleMediaController mediaController;
    /**
     * Last orientation handled by onConfigurationChanged. It starts at 0, which matches no
     * orientation constant, so the first real change is always applied. onKeyDown reads it to
     * decide what back does.
     */
    private int orientation;
    /**
     * Read once in initData; it gates every change to the navigation-bar flags in
     * onConfigurationChanged.
     */
    private boolean hasNavigationBar;


    private View rootContainer;
    /**
     * Errors retried so far in the current error run; reset to 0 when the retries run out.
     */
    private int errorRetryCount = 0;
    private boolean wasFullscreen;
    private ImageView videoCover;
    /**
     * Built on the first prepare that finds the cover visible, then reused on later prepares, such
     * as after a retry.
     */
    private AlphaAnimation fadeAnimation;

    /**
     * The video goes under "info" and initData reads it back with getSerializableExtra.
     */
    public static void start(Context context, JSVideo video) {
        Intent intent = new Intent(context, Player2Activity.class);
        intent.putExtra("info", video);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColor(android.R.color.black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);

        // True only when the window already starts fullscreen. Portrait mode restores this
        // starting state.
        wasFullscreen = ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Order matters: initData needs the views, and initListeners needs videoUrl from initData
        // before it can start playback.
        findViews();

        initData();

        initListeners();
    }


    private void findViews() {
        rootContainer = findViewById(R.id.root_container);
        videoView = findViewById(R.id.video_view);
        mediaController = findViewById(R.id.media_controller);
        progressBar = this.findViewById(R.id.progress_bar);
        videoCover = this.findViewById(R.id.image_video);
    }

    private void initData() {
        Intent intent = getIntent();

        // With no extra, videoUrl stays null, so no playback starts; setData still receives the
        // null video.
        JSVideo video = (JSVideo) intent.getSerializableExtra("info");
        if (video != null) {
            videoUrl = video.url;
        }
        mediaController.setData(video);
        hasNavigationBar = ScreenUtils.hasNavigationBar(this);
    }

    private void initListeners() {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The spinner is hidden on every error, whether or not a retry follows.
                progressBar.setVisibility(View.GONE);

                // Network type 0 is treated as no connection: a toast is shown, the error is
                // reported as handled, and the retry count is left unchanged.
                if (DeviceUtils.getNetworkType() == 0) {
                    ToastUtils.showToast("网络未连接");
                    return true;
                }

                // The position is read before setVideoURI reloads the source, so the retry resumes
                // where playback failed.
                final int current = mediaController.getCurrent();
                // Post-increment allows three retries: on errors one to three the count goes 0→1,
                // 1→2, 2→3 and each error reloads and seeks. On the fourth error 3 < 3 fails, so
                // the code falls through.
                if (errorRetryCount++ < 3) {
                    videoView.setVideoURI(Uri.parse(videoUrl));
                    videoView.start();
                    videoView.seekTo(current);
                    return true;
                }

                // Resetting gives a later run of errors three fresh retries. Returning false
                // reports this error as not handled.
                errorRetryCount = 0;
                return false;
            }
        });

        mediaController.setOnFullScreenListener(new SimpleMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreenChanged(boolean isFullScreen) {
                // Only the requested orientation changes here; the window changes come later in
                // onConfigurationChanged, after the screen has rotated.
                setFullScreen(isFullScreen);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaController.onPlayComplete();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();

                // Hands the decoded video dimensions to the view so it can size itself.
                videoView.setVideoSize(videoWidth, videoHeight);

                progressBar.setVisibility(View.GONE);
                videoView.requestFocus();

                if (videoCover != null && videoCover.getVisibility() == View.VISIBLE) {
                    if (null == fadeAnimation) {
                        fadeAnimation = new AlphaAnimation(1f, 0);//渐变效果，作用于View
                        fadeAnimation.setDuration(400);
                        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                videoCover.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }

                    videoCover.startAnimation(fadeAnimation);
                }
            }


        });

        // The spinner stays up from setup until the first prepare, a buffering end or an error
        // hides it.
        progressBar.setVisibility(View.VISIBLE);

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end toggle the spinner. Every case returns false.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressBar.setVisibility(View.GONE);
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        progressBar.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
        int networkType = DeviceUtils.getNetworkType();
        // Show the cover image only on a connected, non-wifi network
        if (1 != networkType && 0 != networkType) {
            videoCover.setVisibility(View.VISIBLE);
        }

        // The controller must be attached before startPlayback, because startPlayback calls
        // mediaController.startPlay.
        mediaController.setMediaPlayer(videoView);

        if (!TextUtils.isEmpty(videoUrl)) {
            startPlayback();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // In landscape, back returns to portrait instead of leaving the screen. Other keys reach
        // the controller first, and only keys it does not handle fall to the default, so back in
        // portrait finishes the activity.
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen(false);
        } else if (!mediaController.onKeyDown(keyCode, keyEvent)) {
            handle = super.onKeyDown(keyCode, keyEvent);
        }
        return handle;
    }

    /**
     * Forces sensor landscape or portrait so the screen turns even if the device is held the other
     * way. After 10 seconds the orientation is set back to free sensor rotation, so turning the
     * device can change it again.
     */
    private void setFullScreen(boolean isFullscreen) {
        if (isFullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ThreadUtils.runOnMainThreadDelayed(new ThrowingRunnable() {
            @Override
            protected void execute() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 10000L);
    }

    private void startPlayback() {
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Marking a pending resume here means the onResume that follows onCreate also calls
        // startPlay.
        resumePending = true;
        mediaController.startPlay();
    }

    /**
     * Seeks to the position saved in onPause (0 on the first resume) and starts playback again
     * only if it was playing when paused (always on the first resume).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(savedPosition);
            if (resumePending) {
                mediaController.startPlay();
            }
        }
        // Analytics page start, paired with the onPageEnd under the same name in onPause.
        MobclickAgent.onPageStart("video_detail");
    }

    @Override
    public void onPause() {
        // The playing state must be read before pause(), because isPlaying is false afterwards.
        if (videoView != null && videoView.isPlaying()) {
            resumePending = true;
            videoView.pause();
        } else {
            resumePending = false;
        }

        if (mediaController != null) {
            // The position is saved on every pause, even when the video was not playing.
            savedPosition = mediaController.getCurrent();
        }
        MobclickAgent.onPageEnd("video_detail");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            // The player is stopped before the controller is released and before super.onDestroy.
            videoView.stopPlayback();
        }
        if (mediaController != null) {
            mediaController.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity's own touch handling runs first; the controller gets the event only when
        // that returns false.
        return super.onTouchEvent(event) || mediaController.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only on a real orientation change, so other configuration changes leave the window
        // alone.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            int visibility = window.getDecorView().getSystemUiVisibility();
            // Portrait: the fullscreen flag goes back to its starting state, drawing under the
            // system bars stops, the navigation bar is shown again and the controller padding is
            // cleared.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!wasFullscreen) {
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    window.setAttributes(attributes);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (hasNavigationBar) {
                    visibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    // IMMERSIVE_STICKY exists from API 19, the first level above JELLY_BEAN_MR2
                    // (18).
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        visibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                }
                mediaController.setPadding(0, 0, 0, 0);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!wasFullscreen) {
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    window.setAttributes(attributes);
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (hasNavigationBar) {
                    visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                }

                mediaController.setPadding(0, ScreenUtils.getStatusBarHeight(this)
                        , ScreenUtils.getNavigationBarHeight(this), 0);
            }
            // The adjusted visibility flags are written once for either branch; any other
            // orientation writes back the current flags unchanged.
            window.getDecorView().setSystemUiVisibility(visibility);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lookups of AUDIO_SERVICE through this context come from the application context, so the
        // audio manager is not tied to this activity. All other services come from the normal base
        // context.
        Context context = new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                } else {
                    return super.getSystemService(name);
                }
            }
        };

        super.attachBaseContext(context);
    }
}
