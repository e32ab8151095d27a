/*
 * Each test starts from a fresh phone login and an open UserInfoActivity that has loaded the
 * server's profile. open clicks a row, checks which editor was started for a result, and builds
 * that editor from the intent. handBack waits for the editor to finish and passes its result code
 * and data to the profile screen, so the screen's onActivityResult runs as it would on a device.
 * The avatar tests go one level deeper, answering the camera, album and crop requests that the
 * avatar screen makes.
 */
package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.*;

import com.facebook.drawee.backends.pipeline.*;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.Random;

import im.weshine.stickers.R;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.setting.*;

/**
 * The profile screen (UserInfoActivity, which nothing opens, started as it is) and its editors,
 * each started from it for a result that is handed back as Android hands it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private UserInfoActivity info;
    private Activity avatar;

    @Before
    public void setUp() {
        Accounts.setUp();
        // 139 followed by eight random zero-padded digits; for example, 4521 gives 13900004521, so
        // tests rarely share a server account.
        Accounts.logIn(String.format("139%08d", new Random().nextInt(100000000)));
        info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The profile comes from the server; its sign-up time is kept where PostActivity reads it.
        idleUntil(() -> text(info, R.id.text_nickname).equals(Accounts.profile().get("nickname").getAsString()));
        assertEquals(Accounts.profile().get("reg_time").getAsLong(), UserPrefs.getRegisterTime());
    }

    @After
    public void tearDown() {
        // The avatar test serves files through FileProvider, whose cached roots would otherwise
        // still point at this test's application.
        Accounts.forgetFileRoots();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the editor behind a row of the profile screen. */
    private <T extends Activity> T open(int row, Class<T> editor) {
        info.findViewById(row).performClick();
        // The row must start its editor for a result; a plain start leaves this null, and the next
        // line throws.
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(editor.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, request.intent).setup().get();
    }

    /** Waits for the editor to close, then hands its result to the profile screen. */
    private void handBack(Activity editor) {
        idleUntil(editor::isFinishing);
        // The result is whatever the editor set before finishing, handed over with the editor's
        // own intent as the request.
        shadowOf(info).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void nicknameChangesOnTheServer() {
        Activity editor = open(R.id.btn_change_nickname, NickNameActivity.class);
        ((EditText) editor.findViewById(R.id.edit_name)).setText("小明_2");
        editor.findViewById(R.id.btn_store).performClick();
        handBack(editor);
        assertEquals("小明_2", Accounts.profile().get("nickname").getAsString());
        assertEquals("小明_2", text(info, R.id.text_nickname));
    }

    @Test
    public void nicknameOutsideTheRuleOrUnchangedSendsNothing() {
        String name = text(info, R.id.text_nickname);
        Activity editor = open(R.id.btn_change_nickname, NickNameActivity.class);
        EditText field = editor.findViewById(R.id.edit_name);
        assertEquals(name, field.getText().toString());
        // Only spaces, a space inside the name, and a punctuation mark are each refused, and the
        // editor stays open every time.
        for (String bad : new String[]{"  ", "ab c", "小明!"}) {
            field.setText(bad);
            editor.findViewById(R.id.btn_store).performClick();
            assertFalse(bad, editor.isFinishing());
        }
        // The toast is checked once, after the last refusal.
        assertEquals("昵称只能由中文，英文字母和数字及_组成", ShadowToast.getTextOfLatestToast());
        // Saving the name shown on entry closes the editor with no result and no server change.
        field.setText(name);
        editor.findViewById(R.id.btn_store).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(name, Accounts.profile().get("nickname").getAsString());
    }

    @Test
    public void genderAndIntroductionChangeOnTheServer() {
        Activity gender = open(R.id.btn_change_gender, GenderActivity.class);
        gender.findViewById(R.id.btn_girl).performClick();
        handBack(gender);
        // Girl is stored as gender 2 on the server.
        assertEquals(2, Accounts.profile().get("gender").getAsInt());
        assertEquals(info.getString(R.string.girl), text(info, R.id.text_gender));

        Activity intro = open(R.id.btn_change_synopsis, IntroductionActivity.class);
        EditText field = intro.findViewById(R.id.edit_content);
        // Sixty copies of one character are typed; the field keeps 50, and the counter shows 0
        // characters left.
        field.setText(new String(new char[60]).replace('\0', '表'));
        assertEquals(50, field.length());
        assertEquals("0", text(intro, R.id.text_text_num));
        field.setText("爱收集表情 ok");
        intro.findViewById(R.id.btn_store).performClick();
        handBack(intro);
        assertEquals("爱收集表情 ok", Accounts.profile().get("introduce").getAsString());
        assertEquals("爱收集表情 ok", text(info, R.id.text_introduce));
    }

    private ShadowActivity.IntentForResult pick(int source) {
        avatar = open(R.id.btn_change_avatar, AvatarActivity.class);
        avatar.findViewById(R.id.btn_more).performClick();
        avatar.findViewById(source).performClick();
        return shadowOf(avatar).getNextStartedActivityForResult();
    }

    /** Hands a request's result back as Android does; the next request the screen makes. */
    private ShadowActivity.IntentForResult answer(ShadowActivity.IntentForResult request, Intent data) {
        // Always answers RESULT_OK; the next request read is the one the avatar screen started in
        // response.
        shadowOf(avatar).receiveResult(request.intent, Activity.RESULT_OK, data);
        return shadowOf(avatar).getNextStartedActivityForResult();
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        ShadowActivity.IntentForResult camera = pick(R.id.btn_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = Files.readAllBytes(Paths.get(getClass().getResource("/stubserver/files/1001.png").toURI()));
        // The camera writes to the file its content URI names (the provider's "cache" root).
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path, path.startsWith("/cache/"));
        // The camera's output URI path begins with the provider's /cache/ root; dropping those 7
        // characters leaves the path under getCacheDir, so /cache/x.jpg gives x.jpg.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), path.substring(7)).toPath(), photo);
        // The camera answers with null data, so the app must take the photo from the file it
        // named.
        ShadowActivity.IntentForResult crop = answer(camera, null);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop app writes its square where it was told to.
        Files.write(Paths.get(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), photo);
        // The crop answers with an empty intent, after which the avatar screen uploads the square.
        answer(crop, new Intent());

        // Waits for RESULT_OK, after which the avatar extra must equal the avatar the server now
        // keeps.
        idleUntil(() -> shadowOf(avatar).getResultCode() == Activity.RESULT_OK);
        String url = shadowOf(avatar).getResultIntent().getStringExtra("avatar");
        assertEquals(Accounts.profile().get("avatar").getAsString(), url);
        // The test finishes the avatar screen itself, because handBack waits on isFinishing.
        avatar.finish();
        handBack(avatar);
        // A controller built from the same URL tells whether image_head now requests exactly that
        // image.
        PipelineDraweeController expected = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setUri(url).build();
        assertTrue(expected.isSameImageRequest(((SimpleDraweeView) info.findViewById(R.id.image_head)).getController()));
    }

    @Test
    public void albumPictureGoesToTheCrop() {
        ShadowActivity.IntentForResult album = pick(R.id.btn_album);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // A picked content URI goes straight into the crop request as its data, and no file is
        // written.
        Uri picked = Uri.parse("content://media/external/images/media/12");
        ShadowActivity.IntentForResult crop = answer(album, new Intent().setData(picked));
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
    }
}
