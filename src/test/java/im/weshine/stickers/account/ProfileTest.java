package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.setting.AvatarActivity;
import im.weshine.stickers.ui.activity.setting.GenderActivity;
import im.weshine.stickers.ui.activity.setting.IntroductionActivity;
import im.weshine.stickers.ui.activity.setting.NickNameActivity;
import im.weshine.stickers.ui.activity.setting.UserInfoActivity;

/**
 * The profile screen (UserInfoActivity, which nothing opens, started as it is) and its editors,
 * each started from it for a result that is handed back as Android hands it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private UserInfoActivity info;

    @Before
    public void setUp() {
        Accounts.setUp();
        Accounts.logIn(String.format("139%08d", new java.util.Random().nextInt(100000000)));
        info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        idleUntil(() -> text(info, R.id.text_nickname).startsWith("用户"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the editor behind a row of the profile screen. */
    private <T extends Activity> T open(int row, Class<T> editor) {
        info.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(editor.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, request.intent).setup().get();
    }

    /** Waits for the editor to close, then hands its result to the profile screen. */
    private void handBack(Activity editor) {
        idleUntil(editor::isFinishing);
        shadowOf(info).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void profileComesFromTheServer() {
        assertEquals(Accounts.profile().get("nickname").getAsString(), text(info, R.id.text_nickname));
        assertEquals("", text(info, R.id.text_gender));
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
        for (String bad : new String[]{"  ", "ab c", "小明!"}) {
            field.setText(bad);
            editor.findViewById(R.id.btn_store).performClick();
            assertFalse(bad, editor.isFinishing());
        }
        assertEquals("昵称只能由中文，英文字母和数字及_组成", ShadowToast.getTextOfLatestToast());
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
        assertEquals(2, Accounts.profile().get("gender").getAsInt());
        assertEquals(info.getString(R.string.girl), text(info, R.id.text_gender));

        Activity intro = open(R.id.btn_change_synopsis, IntroductionActivity.class);
        ((EditText) intro.findViewById(R.id.edit_content)).setText("爱收集表情 ok");
        assertEquals("44", text(intro, R.id.text_text_num));
        intro.findViewById(R.id.btn_store).performClick();
        handBack(intro);
        assertEquals("爱收集表情 ok", Accounts.profile().get("introduce").getAsString());
        assertEquals("爱收集表情 ok", text(info, R.id.text_introduce));
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        Activity avatar = open(R.id.btn_change_avatar, AvatarActivity.class);
        avatar.findViewById(R.id.btn_more).performClick();
        avatar.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo;
        try (java.io.InputStream in = getClass().getResourceAsStream("/stubserver/files/1001.png")) {
            photo = new byte[in.available()];
            assertEquals(photo.length, in.read(photo));
        }
        // The camera writes the photo to the file its content URI names (the provider's "cache" root).
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path, path.startsWith("/cache/"));
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), path.substring(7)).toPath(), photo);
        shadowOf(avatar).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop app writes its square where it was told to.
        Files.write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        shadowOf(avatar).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        idleUntil(() -> shadowOf(avatar).getResultCode() == Activity.RESULT_OK);
        String url = shadowOf(avatar).getResultIntent().getStringExtra("avatar");
        assertEquals(Accounts.profile().get("avatar").getAsString(), url);
        avatar.finish();
        handBack(avatar);
        PipelineDraweeController expected = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setUri(url).build();
        assertTrue(expected.isSameImageRequest(((SimpleDraweeView) info.findViewById(R.id.image_head)).getController()));
    }

    @Test
    public void albumPictureGoesToTheCrop() {
        Activity avatar = open(R.id.btn_change_avatar, AvatarActivity.class);
        avatar.findViewById(R.id.btn_more).performClick();
        avatar.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        shadowOf(avatar).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
    }
}
