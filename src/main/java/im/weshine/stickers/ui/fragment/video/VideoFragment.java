/*
 * Plays one video in a FixedVideoView driven by a SimpleMediaController, switching between an
 * inline portrait box and a landscape fullscreen layout. loadVideo may be called before or after
 * the views exist: the URL is kept in videoUrl and playback starts either from initPlayer or right
 * away. Player callbacks retry failed streams, loop at completion, fade out the poster once the
 * video is prepared and show a spinner while buffering. Pause and resume save and restore the
 * position and whether playback should continue, and onConfigurationChanged rewrites window flags
 * and system UI each time the orientation changes.
 */
package im.weshine.stickers.ui.fragment.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.custom.SimpleMediaController;
import im.weshine.stickers.ui.custom.view.FixedVideoView;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

public class VideoFragment extends Fragment implements View.OnClickListener {

    /**
     * Last orientation handled by onConfigurationChanged. It starts at 0, which is neither
     * portrait nor landscape, so the first change is always processed; the back key handler reads
     * it too.
     */
    private int orientation;
    private RelativeLayout videoContainer;

    /**
     * Position taken from the controller in onPause and sought back to in onResume.
     */
    private int seekPosition;

    private View rootView;
    private FixedVideoView videoView;
    private SimpleDraweeView posterView;
    private SimpleMediaController mediaController;
    private String videoUrl;
    private boolean hasNavBar;
    /**
     * Decides whether onPrepared starts playback; onPause sets it from whether the video was
     * playing, so a resumed fragment plays only if it was playing before.
     */
    private boolean autoPlay = true;

    /**
     * Counts retries made by the error listener; the first three errors retry, and the fourth
     * gives up and resets it to 0.
     */
    private int errorRetryCount = 0;

    private ProgressBar progressBar;
    private AlphaAnimation fadeAnimation;
    /**
     * True when the window already had FLAG_FULLSCREEN at creation; in that case orientation
     * changes leave that flag alone.
     */
    private boolean wasFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //save fullscreen state
        wasFullscreen = (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public void loadVideo(JSVideo videoData) {
        // A null video or empty URL is ignored, and the current video keeps playing.
        if (videoData != null && !TextUtils.isEmpty(videoData.url)) {
            videoUrl = videoData.url;
            int networkType = DeviceUtils.getNetworkType();
            // The poster is loaded and shown only when the network type is neither 0 nor 1, or
            // when posterView exists.
            if (1 != networkType && networkType != 0 && posterView != null) {
                posterView.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(posterView, videoData.poster);
            }

            // Before onCreateView, videoView is null; the stored URL is then played by initPlayer.
            if (videoView != null) {
                playVideo();
            }
        }
    }

    private void playVideo() {
        // Suspending the view and resetting the controller clear the previous stream before the
        // new URI is set.
        videoView.suspend();
        mediaController.reset();

        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
        // Makes onPrepared start this new video even if an earlier pause cleared autoPlay.
        autoPlay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video, null);
        // Order matters: initPlayer and bindListeners use the views found by initViews, and
        // initPlayer connects the controller before any playback starts.
        initViews(view);
        initPlayer();
        bindListeners();
        return view;
    }

    private void initViews(View view) {
        rootView = view.findViewById(R.id.root_container);
        videoView = view.findViewById(R.id.video_view);
        mediaController = view.findViewById(R.id.media_controller);
        videoContainer = view.findViewById(R.id.video_container);
        progressBar = view.findViewById(R.id.progress_bar);
        posterView = view.findViewById(R.id.image_video);
    }

    private void initPlayer() {
        hasNavBar = ScreenUtils.hasNavigationBar(getContext());
        mediaController.setMediaPlayer(videoView);
        if (!TextUtils.isEmpty(videoUrl)) {
            playVideo();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeated notifications for the same orientation return early, without touching the
        // window.
        if (orientation == newConfig.orientation) {
            return;
        } else {
            orientation = newConfig.orientation;
        }

        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int oldUiOptions = window.getDecorView().getSystemUiVisibility();
        int newUiOptions = oldUiOptions;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //exit fullscreen
            if (!wasFullscreen) {
                // Window flags are changed only if the window was not fullscreen to begin with.
                winParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setAttributes(winParams);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // The inline video box is 204dp high in portrait.
            layoutParams.height = ScreenUtils.dpToPx(204.0F);
            if (hasNavBar) {
                // The hide-navigation and immersive flags are cleared only while the controller is
                // showing; otherwise they keep their current values.
                if (mediaController == null || mediaController.isShowing()) {
                    newUiOptions = newUiOptions & (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // IMMERSIVE_STICKY exists from API 19, the first level above JELLY_BEAN_MR2.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                }
                //padding Nav
                mediaController.setPadding(0, 0, 0, 0);

            }

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //enter fullscreen
            if (!wasFullscreen) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(winParams);
            }
            // LAYOUT_NO_LIMITS lets the video container extend under the system bars in landscape.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            if (hasNavBar) {

                // Hides the navigation bar, and the controller gets right padding equal to its
                // height so the controls are not placed under it.
                newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                //padding Nav
                mediaController.setPadding(0, 0, ScreenUtils.getNavigationBarHeight(getContext()), 0);
            }

        }

        // Applied once after both branches; for any other orientation, newUiOptions still equals
        // the old value.
        window.getDecorView().setSystemUiVisibility(newUiOptions);

        // Portrait sets the 204dp height and landscape sets MATCH_PARENT; the container is updated
        // only after the window changes.
        videoContainer.setLayoutParams(layoutParams);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Forces sensor landscape or sensor portrait, then after 5000 ms returns to SENSOR so rotation
     * follows the device again. The layout itself changes in onConfigurationChanged.
     */
    private void setFullScreen(boolean enable) {
        if (enable) {
            //转换成横屏
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //恢复横竖屏监听
        ThreadUtils.runOnMainThreadDelayed(new ThrowingRunnable() {
            @Override
            protected void execute() {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 5000L);
    }

    private void bindListeners() {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                boolean ret = true;

                int networkType = DeviceUtils.getNetworkType();
                // With network type 0 only a toast appears, and no retry is counted.
                if (0 == networkType) {
                    ToastUtils.showToast("网络未连接");
                    return ret;
                }

                int position = mediaController.getCurrent();
                // Each retry restarts from the controller's current position. Counts 0, 1 and 2
                // retry; the fourth error sees 3, stops retrying, resets the counter and returns
                // false.
                if (errorRetryCount++ < 3) {
                    videoView.setVideoURI(Uri.parse(videoUrl));
                    videoView.start();
                    videoView.seekTo(position);
                    return ret;
                }

                errorRetryCount = 0;
                switch (what) {
                    default:
                        ret = false;
                        break;
                }

                return ret;
            }
        });

        mediaController.setOnFullScreenListener(new SimpleMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreenChanged(boolean fullScreen) {
                setFullScreen(fullScreen);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the video loop.
                videoView.start();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only if autoPlay is set, but the view takes focus either way.
                if (autoPlay) {
                    mediaController.play();
                }
                videoView.requestFocus();
                // The 400 ms fade is built once and reused; when it ends the poster is hidden.
                if (posterView != null && posterView.getVisibility() == View.VISIBLE) {
                    if (fadeAnimation == null) {
                        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeAnimation.setDuration(400L);
                        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                posterView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                    posterView.startAnimation(fadeAnimation);
                }

            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // Shows the progress bar during buffering and hides it when buffering ends;
                // returning false leaves the event unconsumed.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        progressBar.setVisibility(View.GONE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressBar.setVisibility(View.GONE);

                        break;
                }
                return false;
            }
        });


        // In landscape, Back leaves fullscreen and is consumed; in any other orientation it is
        // passed on.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setFullScreen(false);
                        ret = true;
                    }
                }

                return ret;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // Restores the position saved in onPause; before any pause it is 0.
            videoView.seekTo(seekPosition);
        }
    }

    @Override
    public void onPause() {
        // autoPlay records whether the video was playing at pause time, so onPrepared restarts it
        // only in that case.
        if (videoView != null && videoView.isPlaying()) {
            autoPlay = true;
            videoView.pause();
        } else {
            autoPlay = false;
        }
        if (mediaController != null) {
            // Saved even when the video was not playing, so onResume seeks back to the same frame.
            seekPosition = mediaController.getCurrent();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops playback and resets the controller so nothing keeps running after the fragment is
        // gone.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mediaController != null) {
            mediaController.reset();
        }
        super.onDestroy();
    }
}
