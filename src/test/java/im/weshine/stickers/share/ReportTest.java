/*
 * Exercises the report flow from the post viewer. Each test opens MediaBrowseActivity for a fresh
 * random post id, taps "more", picks cell 1 of the share dialog's other row, and works the dialog
 * that opens. Submitted reports are found among StubServer's recorded reports by that post id, so
 * reports from other tests are never matched. A user must be logged in through Accounts.logIn
 * before report() for the report dialog to appear; otherwise a login dialog fragment opens
 * instead.
 */
package im.weshine.stickers.share;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import im.weshine.stickers.R;
import im.weshine.stickers.account.Accounts;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.ui.activity.image.MediaBrowseActivity;
import im.weshine.stickers.ui.dialog.*;
import stubserver.StubServer;

/** Report, from the share dialog of the post viewer (its long-press or "more" button). */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * A random id per test instance keeps this test's report apart from everything else the server
     * has recorded.
     */
    private final String post = "p" + UUID.randomUUID();
    private MediaBrowseActivity viewer;

    @Before
    public void setUp() {
        Shares.setUp();
        viewer = Shares.mediaBrowser(post, Shares.url("1001.gif"));
    }

    /** Taps "report" in the share dialog; the dialog that opens then. */
    private Dialog report() {
        viewer.findViewById(R.id.btn_more).performClick();
        Shares.tap(Shares.shownShareDialog(), R.id.recycle_view_other, 1);
        // Advances the main looper by a second so the dialog opened by the tap is showing before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null until the server holds a report for this post; the idleUntil waits poll it.
     */
    private Map<String, Object> reported() {
        for (Map<String, Object> report : StubServer.reports()) {
            if (post.equals(report.get("modular_id"))) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void chosenReasonReachesTheServer() {
        Login user = Accounts.logIn("13700000001");
        Dialog dialog = report();
        dialog.findViewById(R.id.radio_ad).performClick();
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> reported() != null);
        // The ad reason arrives as type 1, sent with the logged-in user's uid.
        assertEquals(1, ((Number) reported().get("type")).intValue());
        assertEquals(user.uid, reported().get("uid"));
        idleUntil(() -> "感谢您的举报，我们将尽快处理".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherNeedsTheReasonWritten() {
        Accounts.logIn("13700000002");
        Dialog dialog = report();
        dialog.findViewById(R.id.radio_others).performClick();
        // The choice of the other option is given looper time to take effect before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        // OK with the other option and no written reason is refused with this toast.
        assertEquals("选择其他选项，必须填写原因", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("盗用他人作品");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> reported() != null);
        // With text entered, the other option is sent as type 6 and the text as content.
        assertEquals(6, ((Number) reported().get("type")).intValue());
        assertEquals("盗用他人作品", reported().get("content"));
    }

    @Test
    public void nothingChosenIsRefused() {
        Accounts.logIn("13700000003");
        // Pressing OK with no reason chosen ends in an error toast, and no report is recorded.
        report().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> "举报参数错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(reported());
    }

    @Test
    public void loggedOutUserIsAskedToLogInFirst() {
        assertFalse(report() instanceof ReportDialog);
        // The login dialog is a fragment found by its tag; the latest plain dialog is not a
        // ReportDialog.
        LoginDialog login = (LoginDialog) viewer.getSupportFragmentManager().findFragmentByTag("report_login");
        assertTrue(login.getDialog().isShowing());
    }
}
