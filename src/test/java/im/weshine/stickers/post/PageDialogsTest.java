/*
 * Checks the text-input and magic dialogs a page opens in WebViewActivity through the bridge's
 * showInput and magicImage calls. setUp opens the activity on a page and takes the bridge from its
 * web view. Each test calls the bridge, looks the dialog up by its fragment tag, clicks OK and
 * reads the javascript: URL last loaded into the web view. The checks cover which text is refused,
 * and that each answer goes to the callback of the latest call, even when a second call arrives
 * while the dialog is still showing.
 */
package im.weshine.stickers.post;

import static im.weshine.stickers.post.PostFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import im.weshine.stickers.R;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;

/**
 * The text input and magic dialogs a page opens (the bridge's showInput and magicImage in
 * WebViewActivity): what they refuse, and that each call's answer goes to that call's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {

    private WebViewActivity activity;
    private JsWebView webView;
    private JsBridge bridge;

    @Before
    public void setUp() {
        // The returned base URL is not needed here; only a running server is.
        stubserver.StubServer.start();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/magic");
        activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        webView = ((WebViewContainer) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    /**
     * Idling first commits any pending fragment transaction; the result is null when no fragment
     * has the tag, and the show:false case relies on that.
     */
    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void magicRefusesBlankTextAndAnswersEachCallsCallback() {
        bridge.magicImage("{\"word\":\"XX好\",\"callback\":\"onMagicA\"}");
        DialogFragment first = dialog("tag_magic");
        ((EditText) first.getView().findViewById(R.id.edit_name)).setText("   ");
        first.getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(first.getDialog().isShowing());
        ((EditText) first.getView().findViewById(R.id.edit_name)).setText("小明好");
        first.getView().findViewById(R.id.btn_dialog_ok).performClick();
        // The answer is the typed text as a JSON string argument to the callback that call named.
        assertEquals("javascript:onMagicA(\"小明好\")", lastUrl());
        idle();

        bridge.magicImage("{\"word\":\"XX加油\",\"callback\":\"onMagicB\"}");
        DialogFragment second = dialog("tag_magic");
        // The page sent the word "XX加油"; the field starts as 加油, with the XX left out, and OK with
        // no edit returns that.
        assertEquals("加油", ((EditText) second.getView().findViewById(R.id.edit_name)).getText().toString());
        second.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onMagicB(\"加油\")", lastUrl());
    }

    @Test
    public void textInputIgnoresEmptyTextClosesOnThePagesWordAndAnswersEachCall() {
        bridge.showInput("{\"show\":true,\"callback\":\"onInputA\"}");
        DialogFragment first = dialog("input_dialog");
        // OK with nothing typed does nothing: no toast is checked, and the dialog stays showing.
        first.getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertTrue(first.getDialog().isShowing());
        // A show:false call closes the open input dialog, so no fragment with the tag remains.
        bridge.showInput("{\"show\":false}");
        assertNull(dialog("input_dialog"));

        // The "default" text fills the field, so OK with no edit answers 再见 to this call's
        // callback.
        bridge.showInput("{\"show\":true,\"default\":\"再见\",\"callback\":\"onInputB\"}");
        dialog("input_dialog").getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onInputB(\"再见\")", lastUrl());
    }

    @Test
    public void aSecondCallWhileTheDialogShowsIsAnsweredAtItsCallback() {
        bridge.showInput("{\"show\":true,\"callback\":\"onInputA\"}");
        dialog("input_dialog");
        // A second showInput while the first dialog shows: the answer must go to onInputB, not to
        // the earlier onInputA.
        bridge.showInput("{\"show\":true,\"default\":\"再见\",\"callback\":\"onInputB\"}");
        DialogFragment input = dialog("input_dialog");
        input.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onInputB(\"再见\")", lastUrl());

        bridge.magicImage("{\"word\":\"XX好\",\"callback\":\"onMagicA\"}");
        dialog("tag_magic");
        // The same rule holds for magic: the later call's callback and its word, 加油, win.
        bridge.magicImage("{\"word\":\"XX加油\",\"callback\":\"onMagicB\"}");
        DialogFragment magic = dialog("tag_magic");
        magic.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onMagicB(\"加油\")", lastUrl());
    }
}
