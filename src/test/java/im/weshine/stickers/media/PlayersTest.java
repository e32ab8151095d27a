/*
 * Drives the app's two video screens inside Robolectric against the stub server's clip, with Wi-Fi
 * set before every test. Each activity is opened the way the app starts it: a throwaway launcher
 * calls the activity's start method, and the test builds the activity from the intent that call
 * fired. For PlayerActivity, a bridge call from the page then puts a VideoFragment in the video
 * container. The tests keep the controller and the view's shadow, so they can push lifecycle and
 * configuration changes and fire the player's listeners by hand. They then read the buttons, the
 * seek bar and the window flags.
 */
package im.weshine.stickers.media;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.ui.activity.PlayerActivity;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.custom.view.FixedVideoView;
import im.weshine.stickers.ui.dialog.UpdateDialog;
import im.weshine.stickers.ui.fragment.video.VideoFragment;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;
import stubserver.StubServer;

/**
 * The players as the app opens them: Player2Activity (a page's play-video call) and PlayerActivity
 * (ShowWeb with a video) with its inline VideoFragment. Robolectric's VideoView stands for the
 * device's player: the tests fire its prepared, completion and error events.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Absolute URL of the clip on the stub server started in setUp; every URI check compares
     * against it.
     */
    private String clip;
    /**
     * Kept so a test can pause, stop, restart and rotate the same activity instance.
     */
    private ActivityController<Player2Activity> controller;
    private Player2Activity player;
    private FixedVideoView videoView;
    /**
     * Shadow of videoView that exposes the listeners the activity registered and the last state
     * the view was put in.
     */
    private ShadowVideoView video;

    @Before
    public void setUp() {
        // StubServer.start returns the base URL that the clip's path is appended to.
        clip = StubServer.start() + "/files/clip.mp4";
        // Wi-Fi comes first so the players start at once; on mobile data the inline player shows a
        // cover and asks first, as a later test expects.
        Media.wifi();
    }

    private void openPlayer2() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        JSVideo info = new JSVideo();
        info.url = clip;
        info.title = "开心";
        Player2Activity.start(launcher, info);
        // getNextStartedActivity pops the intent that Player2Activity.start fired, so the activity
        // gets exactly the extras the app packed.
        controller = Robolectric.buildActivity(Player2Activity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        player = controller.get();
        videoView = player.findViewById(R.id.video_view);
        video = shadowOf(videoView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void player2PlaysTheServersVideoToItsEnd() {
        openPlayer2();
        assertEquals(clip, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("开心", text(player, R.id.text_title));
        View spinner = player.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // A hand-fired onPrepared stands for the player becoming ready: the spinner should hide
        // and the button should offer pause.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(player.getString(R.string.label_pause), text(player, R.id.btn_play));

        // Completion should turn the button back to play and leave the seek bar at its maximum.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(player.getString(R.string.label_play), text(player, R.id.btn_play));
        SeekBar bar = player.findViewById(R.id.seek_bar);
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void fullScreenByRotationAndBack() {
        openPlayer2();
        // The button only requests landscape; the fullscreen flag follows the configuration change
        // delivered below.
        player.findViewById(R.id.btn_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        // setQualifiers together with configurationChange delivers the rotation that the requested
        // orientation asked for.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue((player.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        assertEquals(player.getString(R.string.label_exit_full_screen), text(player, R.id.btn_full_screen));

        // Back while in full screen should request portrait instead of finishing the activity.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(0, player.getWindow().getAttributes().flags & FLAG_FULLSCREEN);

        // after a while the sensor turns the screen again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of looper time, the activity should hand orientation back to the
        // sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
    }

    @Test
    public void player2ResumesAtItsPositionAfterAPause() {
        openPlayer2();
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The duration is set after prepare, so that seek bar positions map onto 10000 ms.
        video.setDuration(10000);
        SeekBar bar = player.findViewById(R.id.seek_bar);
        // A user-initiated change (fromUser true) to 42 of every 100 steps of the max; with a
        // 10000 ms clip the expected seek is 4200 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() * 42 / 100, true);
        assertEquals(4200, videoView.getCurrentPosition());

        // Pause then stop, as when the app leaves the screen; the view should end up paused, not
        // stopped.
        controller.pause().stop();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        videoView.seekTo(0); // the surface went away with the window, and the player with it
        // Back in the foreground, the activity should seek to the 4200 ms it kept and start again.
        controller.restart().start().resume();
        assertEquals(4200, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void player2RetriesThreeTimesOnError() {
        openPlayer2();
        // The same listener instance is used for every call, so its retry count carries over
        // between them.
        MediaPlayer.OnErrorListener onError = video.getOnErrorListener();
        for (int i = 0; i < 3; i++) {
            // Suspending first means a retry shows up as a change back to START with the same URI.
            videoView.suspend();
            assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            assertEquals(clip, video.getVideoURIString());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }
        // The fourth error in a row should be refused (false), so the player gives up.
        assertFalse(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // a later failure gets its three tries again
        assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));

        Media.network(ConnectivityManager.TYPE_MOBILE, null); // connected to nothing the app counts
        videoView.suspend();
        // With no usable network the error is still handled (true), but only a toast appears and
        // the view stays suspended.
        assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());
    }

    /** Opens PlayerActivity on the page, then the page asks the bridge to play the clip. */
    private PlayerActivity openPageAndPlay(String page) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity.start(launcher, page);
        // Built from the intent PlayerActivity.start fired, just as for Player2Activity.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ViewGroup container = activity.findViewById(R.id.web_container);
        // The web view is the WebViewContainer that sits as the container's first child.
        JsWebView webView = ((WebViewContainer) container.getChildAt(0)).getWebView();
        // The page should be loaded through SignedUrlBuilder.buildUrl, which adds the common
        // parameters to it.
        assertEquals(new SignedUrlBuilder(page).buildUrl(), shadowOf(webView).getLastLoadedUrl());
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface"))
                .playVideo("{\"id\":\"v1\",\"videoUrl\":\"" + clip + "\"}");
        // Runs whatever the bridge call posted to the main looper before the fragment is looked
        // up.
        Media.idle();
        return activity;
    }

    private static View inline(PlayerActivity activity, int id) {
        // Searches inside the fragment's own view, because the activity holds other views with the
        // same ids.
        return activity.getSupportFragmentManager().findFragmentById(R.id.video_container).getView().findViewById(id);
    }

    @Test
    public void playerPageShowsThePageAndTheInlineVideo() {
        PlayerActivity activity = openPageAndPlay("https://m.app.example/video/3");
        ShadowVideoView inline = shadowOf((FixedVideoView) inline(activity, R.id.video_view));
        assertEquals(clip, inline.getVideoURIString());
        assertEquals(ShadowVideoView.START, inline.getCurrentVideoState());

        // the activity's own cover (the fragment's poster has the same id and comes first)
        ((ViewGroup) activity.findViewById(R.id.web_container).getParent()).getChildAt(1).performClick();
        // Tapping the cover should start Player2Activity, with the clip carried as the serialized
        // JSVideo under "info".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clip, ((JSVideo) intent.getSerializableExtra("info")).url);
    }

    @Test
    public void inlineVideoOnMobileDataShowsTheCoverAndAsksFirst() {
        // Mobile with extra info counts as connected, unlike the null extra in the retry test; the
        // inline player should wait for the user.
        Media.network(ConnectivityManager.TYPE_MOBILE, "3gnet");
        PlayerActivity activity = openPageAndPlay("https://m.app.example/video/4");
        assertEquals(View.VISIBLE, inline(activity, R.id.image_video).getVisibility());
        // The question is an UpdateDialog fragment under the "tips_dialog" tag.
        UpdateDialog ask = (UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("tips_dialog");
        assertTrue(ask.getDialog().isShowing());
        // Until the user answers, the inline video must not have started.
        assertFalse(shadowOf((FixedVideoView) inline(activity, R.id.video_view)).getCurrentVideoState() == ShadowVideoView.START);
    }

    /** VideoFragment in a window that is not fullscreen, given its clip before it has a view. */
    @Test
    public void videoGivenBeforeTheViewPlaysAndFillsTheScreenInLandscape() {
        Media.network(ConnectivityManager.TYPE_MOBILE, "3gnet");
        JSVideo info = new JSVideo();
        info.url = clip;
        VideoFragment fragment = new VideoFragment();
        // The clip is handed over before the fragment has a view; the fragment must keep it and
        // apply it once its view exists.
        fragment.loadVideo(info);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view synchronously, so it can be checked on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(clip, shadowOf((FixedVideoView) fragment.getView().findViewById(R.id.video_view)).getVideoURIString());

        Configuration land = new Configuration(host.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new configuration goes straight to the fragment; the host's window should then carry
        // FLAG_FULLSCREEN.
        fragment.onConfigurationChanged(land);
        assertTrue((host.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
    }
}
