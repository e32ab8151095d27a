/*
 * Drives the VideoView given to setMediaPlayer and keeps its own record of the state.
 * playRequested decides the play button's label, whether progress is still polled and whether the
 * controls hide on their own. progressUpdater polls through the view's message queue every 500 ms
 * and reposts itself only while playback is requested; scheduleHide posts hideRunnable, and the
 * call removes it whenever hiding no longer applies. The seek bar works on a fixed 0 to 1000 scale
 * that is mapped onto the player's duration. The owner calls reset for a new video, onPlayComplete
 * when it ends and release when done.
 */
package im.weshine.stickers.ui.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSVideo;

/**
 * Controls laid over a VideoView: the video's title on top; play/pause, position, a seek bar,
 * duration and a full-screen toggle below. A tap shows or hides them; while playing they hide
 * themselves after three seconds. The full-screen toggle only reports the wish to the
 * OnFullScreenListener, which turns the screen; the button follows the orientation.
 */
public class SimpleMediaController extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    public interface OnFullScreenListener {
        void onFullScreenChanged(boolean isFullScreen);
    }

    /**
     * The seek bar's range; positions map onto it in proportion to the duration, so the bar's
     * resolution does not depend on the video's length.
     */
    private static final int SEEK_MAX = 1000;
    private static final long HIDE_DELAY = 3000L;
    private static final long PROGRESS_INTERVAL = 500L;

    private View topBar;
    private View bottomBar;
    private TextView titleView;
    private TextView playButton;
    private TextView positionView;
    private TextView durationView;
    private TextView fullScreenButton;
    private SeekBar seekBar;

    private VideoView player;
    private OnFullScreenListener fullScreenListener;

    /**
     * The last position the player reported. It outlives a player reset (after an error or a
     * surface loss the VideoView reports 0), so callers can seek back to it.
     */
    private int current;
    /** Playback was asked for (and not paused or finished since), though it may still be preparing. */
    private boolean playRequested;
    /**
     * Starts true because the inflated bars are visible.
     */
    private boolean showing = true;
    /**
     * True while the user drags the seek bar; polling then leaves the bar alone, and the controls
     * do not hide on their own.
     */
    private boolean dragging;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Stops reposting once playback is no longer requested or the player is gone, so a
            // paused controller posts nothing.
            if (playRequested && player != null) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public SimpleMediaController(Context context) {
        super(context);
        init(context);
    }

    public SimpleMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        titleView = findViewById(R.id.text_title);
        playButton = findViewById(R.id.btn_play);
        positionView = findViewById(R.id.text_position);
        durationView = findViewById(R.id.text_duration);
        fullScreenButton = findViewById(R.id.btn_full_screen);
        seekBar = findViewById(R.id.seek_bar);

        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        // Sets the first labels: play, and full screen or exit according to the current
        // orientation.
        updatePlayButton();
        updateFullScreenButton();
    }

    public void setMediaPlayer(VideoView player) {
        this.player = player;
    }

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        fullScreenListener = listener;
    }

    /** Shows the video's title; null or an untitled video hides the title bar. */
    public void setData(JSVideo video) {
        String title = video != null ? video.title : null;
        titleView.setText(title);
        // A title set while the controls are hidden stays hidden until show.
        topBar.setVisibility(TextUtils.isEmpty(title) ? View.GONE : (showing ? View.VISIBLE : View.GONE));
    }

    public int getCurrent() {
        // Only a positive position replaces the kept one, because a reset player reports 0; for
        // example, after an error at 42 s this still returns 42000.
        if (player != null && player.getCurrentPosition() > 0) {
            current = player.getCurrentPosition();
        }
        return current;
    }

    /** Starts playback and shows the controls, which hide again once playing. */
    public void startPlay() {
        play();
        show();
    }

    /** Starts or resumes playback without showing the controls. */
    public void play() {
        if (player == null) {
            return;
        }
        // start is skipped when the video is already playing, but the rest still runs, so a call
        // brings the button and the polling back in line.
        if (!player.isPlaying()) {
            player.start();
        }
        playRequested = true;
        updatePlayButton();
        // Removing before posting keeps exactly one updater chain, however often play is called.
        removeCallbacks(progressUpdater);
        post(progressUpdater);
        // Hidden controls stay hidden; shown ones get their three-second timer.
        if (showing) {
            scheduleHide();
        }
    }

    private void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // Clearing the request first means the show below keeps the controls up, since
        // scheduleHide then posts nothing.
        playRequested = false;
        removeCallbacks(progressUpdater);
        // One last update, so the bar and the time match the point where playback stopped.
        updateProgress();
        updatePlayButton();
        show();
    }

    /** Back to the start state for a new video: position 0, not playing, controls shown. */
    public void reset() {
        removeCallbacks(progressUpdater);
        playRequested = false;
        current = 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        positionView.setText(formatTime(0));
        durationView.setText(formatTime(0));
        updatePlayButton();
        show();
    }

    /** Stops all updates and lets go of the player and the listener. */
    public void release() {
        removeCallbacks(progressUpdater);
        removeCallbacks(hideRunnable);
        playRequested = false;
        player = null;
        fullScreenListener = null;
    }

    /** The video ended: the bar stands at its end, the button offers to play again. */
    public void onPlayComplete() {
        removeCallbacks(progressUpdater);
        playRequested = false;
        // The bar is pinned at its end instead of being read from the player, and the kept
        // position is cleared.
        current = 0;
        seekBar.setProgress(SEEK_MAX);
        // The position text shows the full duration only when that duration is known.
        if (player != null && player.getDuration() > 0) {
            positionView.setText(formatTime(player.getDuration()));
        }
        updatePlayButton();
        show();
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        bottomBar.setVisibility(View.VISIBLE);
        // An empty title keeps the top bar hidden even while the controls are shown.
        topBar.setVisibility(TextUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
        // Shown controls hide again only while playback is requested.
        scheduleHide();
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        showing = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    /** Hides the controls after a while, but only while playing and not dragging the bar. */
    private void scheduleHide() {
        removeCallbacks(hideRunnable);
        if (playRequested && !dragging) {
            postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    private void togglePlay() {
        // Goes by playRequested rather than player.isPlaying, so a tap while the video is still
        // preparing cancels the request instead of asking again.
        if (playRequested) {
            pause();
        } else {
            play();
        }
    }

    /** Media keys play and pause; other keys are left to the caller (false). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                pause();
                return true;
            default:
                return false;
        }
    }

    /** A tap shows hidden controls or hides shown ones. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifting finger toggles the controls; returning true for every event keeps the
        // gesture here, which is what lets the UP arrive.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (showing) {
                hide();
            } else {
                show();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                togglePlay();
                break;
            case R.id.btn_full_screen:
                if (fullScreenListener != null) {
                    // Asks for the opposite of the current orientation; the button label changes
                    // only once the configuration actually changes, in onConfigurationChanged.
                    fullScreenListener.onFullScreenChanged(!isLandscape());
                }
                // Restarts the hide timer, so the controls stay up for a moment after the tap.
                show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls to setProgress from updateProgress arrive with fromUser false and are ignored, so
        // polling never seeks.
        if (!fromUser || player == null || player.getDuration() <= 0) {
            return;
        }
        // Multiplied in long to avoid int overflow. A two-hour video is 7,200,000 ms, and times
        // 1000 that exceeds int's range; at progress 250 it seeks to 1,800,000 ms, which is 30
        // minutes.
        int position = (int) ((long) player.getDuration() * progress / SEEK_MAX);
        player.seekTo(position);
        // Stored at once, so getCurrent reflects the seek before the player reports it.
        current = position;
        positionView.setText(formatTime(position));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        dragging = true;
        // No hiding while the user drags; onStopTrackingTouch schedules it again.
        removeCallbacks(hideRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dragging = false;
        scheduleHide();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullScreenButton();
    }

    /** Updates pause while the window is hidden and go on when it shows again. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Removed in every case first, so a visible window never runs two chains.
        removeCallbacks(progressUpdater);
        if (visibility == View.VISIBLE && playRequested && player != null) {
            post(progressUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    private void updateProgress() {
        // While the user drags, the thumb stays where the finger put it instead of following the
        // player.
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (position > 0) {
            current = position;
        }
        if (duration > 0) {
            // For example, 30,000 ms of 120,000 ms gives 250 of 1000.
            seekBar.setProgress((int) ((long) SEEK_MAX * current / duration));
            // Buffer percentage on the same scale: 40 % gives 400.
            seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
            durationView.setText(formatTime(duration));
        }
        // Shown even while the duration is unknown, using the kept position.
        positionView.setText(formatTime(current));
    }

    private void updatePlayButton() {
        playButton.setText(playRequested ? R.string.label_pause : R.string.label_play);
    }

    private void updateFullScreenButton() {
        fullScreenButton.setText(isLandscape() ? R.string.label_exit_full_screen : R.string.label_full_screen);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static String formatTime(int millis) {
        // Negative values count as 0. For example, 3,725,000 ms is 3725 s and shows as 1:02:05,
        // while 65,000 ms shows as 01:05; Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
