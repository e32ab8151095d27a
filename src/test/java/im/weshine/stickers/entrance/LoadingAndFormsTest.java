/*
 * Drives BaseActivity's progress calls and two settings forms under Robolectric. The progress
 * tests pair showProgress and hideProgress calls and watch the LoadingDialog's ImageView change
 * drawables while idle time passes. They also count frame decodes through the log lines the dialog
 * writes, with framesDecoded waiting until that count settles. The form tests fill EditTexts and
 * check what each screen keeps or does after a click.
 */
package im.weshine.stickers.entrance;

import im.weshine.stickers.start.Screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.setting.FeedbackActivity;
import im.weshine.stickers.ui.activity.setting.IntroductionActivity;
import im.weshine.stickers.ui.dialog.LoadingDialog;

/** BaseActivity's loading dialog, and the forms: feedback and the length-limited introduction. */
@RunWith(RobolectricTestRunner.class)
public class LoadingAndFormsTest {

    @Test
    public void progressPlaysItsFramesUntilTheLastRequestHidesIt() throws Exception {
        MainActivity main = Screen.main();
        // showProgress does nothing here because the flag starts disabled, so no LoadingDialog
        // becomes the latest dialog.
        main.showProgress(); // disabled until a screen enables it
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

        main.setProgressDisabled(false);
        main.showProgress();
        // Two show calls come before any hide; the hides at the end show they are counted, not
        // merged into one.
        main.showProgress();
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView frame = dialog.findViewById(R.id.loading_image);
        // Drawables are collected by identity, so each distinct frame object counts once even if
        // two of them are equal by equals().
        Set<Drawable> frames = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < 12; i++) {
            // Each step idles for one frame period (80 ms), and the real 30 ms sleep gives work
            // off the main thread time to hand over the next drawable; over 12 steps more than
            // three distinct drawables must appear.
            Screen.idle(80);
            Thread.sleep(30);
            frames.add(frame.getDrawable());
        }
        assertTrue("frames shown: " + frames.size(), frames.size() > 3);

        main.hideProgress();
        // One hide for two shows leaves the dialog up; only the second, matching hide closes it.
        assertTrue(dialog.isShowing());
        main.hideProgress();
        assertFalse(dialog.isShowing());
    }

    /**
     * The frames the loading dialogs have started to decode (each decode logs its start), counted
     * once the log stops growing.
     */
    private static long framesDecoded() throws InterruptedException {
        long before;
        // Starting at -1 makes the loop run at least twice, so a count is returned only once two
        // reads taken 300 ms apart agree.
        long now = -1;
        do {
            before = now;
            Thread.sleep(300);
            // Only log lines holding both "loading pic" and "start" are counted, one for each
            // frame decode begun.
            now = ShadowLog.getLogs().stream().filter(log -> log.msg.contains("loading pic")
                    && log.msg.contains("start")).count();
        } while (now != before);
        return now;
    }

    @Test
    public void progressAnimatesOnlyWhileShownAndAtItsOwnPace() throws Exception {
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        // A dialog that is built but never shown must decode nothing, even after a second of
        // idling.
        new LoadingDialog(screen.get());
        Screen.idle(1000);
        assertEquals(0, framesDecoded());

        screen.get().setProgressDisabled(false);
        screen.get().showProgress();
        Screen.idle(1000); // a frame each 80 ms: at 0, 80 ... 960
        long frames = framesDecoded();
        // Frames at 0, 80 … 960 ms give 13 decodes; the range allows one either way for where the
        // edges of the idle window fall.
        assertTrue("frames: " + frames, frames >= 12 && frames <= 14);
    }

    @Test
    public void progressShowingAtPauseShowsAgainOnResume() {
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        screen.get().setProgressDisabled(false);
        screen.get().showProgress();
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        // Pausing while the dialog shows hides it, and the idle lets that hide run before the
        // check. Resuming brings the same dialog back until hideProgress is called.
        screen.pause();
        Screen.idle(0);
        assertFalse(dialog.isShowing());
        screen.resume();
        assertTrue(dialog.isShowing());
        screen.get().hideProgress();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackFormOpensAndShows() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The name, phone, email and feedback fields and the submit button must all be visible
        // when the screen opens.
        for (int id : new int[]{R.id.edit_name, R.id.edit_phone, R.id.edit_email, R.id.edit_feedback, R.id.btn_submit}) {
            assertEquals(View.VISIBLE, feedback.findViewById(id).getVisibility());
        }
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("很好用");
        // Submitting with only the feedback text filled neither finishes the screen nor starts
        // another one.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertFalse(feedback.isFinishing());
        assertNull(shadowOf(feedback).getNextStartedActivity());
    }

    @Test
    public void introductionKeepsToFiftyCharacters() {
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // launch starts the introduction screen for a result from profile with request code 222;
        // that started intent is then used to build the real activity.
        IntroductionActivity.launch(profile, 222, null);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        EditText content = intro.findViewById(R.id.edit_content);
        StringBuilder text = new StringBuilder();
        // 60 characters are typed, ten past the limit.
        for (int i = 0; i < 60; i++) {
            text.append('表');
        }
        content.setText(text);
        // The field keeps 50 characters, and the counter shows "0", which is 50 minus 50 still
        // free.
        assertEquals(50, content.length());
        assertEquals("0", ((TextView) intro.findViewById(R.id.text_text_num)).getText().toString());
    }
}
