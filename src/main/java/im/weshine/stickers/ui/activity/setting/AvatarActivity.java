/*
 * Shows the user's avatar and lets them replace it with a camera photo or a gallery image, then
 * crops and uploads it. A bottom menu is inflated from a ViewStub the first time it opens. The
 * camera writes to headSRC (request 5555) and the gallery returns a picked URI (request 6666);
 * both results go to the system crop action (request 4444), which writes head.png in the head
 * cache directory. That file is shown and uploaded, and on success the new avatar is saved to
 * prefs and returned with RESULT_OK; otherwise the caller sees RESULT_CANCELED. isAnimating keeps
 * menu opens and closes from overlapping.
 */
package im.weshine.stickers.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.AvatarUp;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.cache.CacheUtils;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.custom.frescozoom.zoomable.ZoomableDraweeView;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.lang.reflect.Type;

public class AvatarActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private ImageView moreButton;
    private ZoomableDraweeView avatarView;

    private ViewStub menuStub;
    private LinearLayout menuContainer;

    private RelativeLayout menuRoot;

    private TextView cameraButton;
    private TextView albumButton;
    private TextView cancelButton;

    /**
     * True while the menu slides in or out; showMenu and hideMenu do nothing while it is set.
     */
    private boolean isAnimating;
    private Animation menuInAnimation;
    private Animation menuOutAnimation;

    private String avatarUrl;
    /**
     * Fixed camera output path, created lazily. onActivityResult rebuilds the same path if the
     * field is null, for example after the activity was recreated while the camera was open.
     */
    private File cameraFile;


    /**
     * The caller gets its requestCode back in onActivityResult, with the new avatar URL in the
     * "avatar" extra when the upload succeeds.
     */
    public static void start(Activity context, int requestCode, String avatarUrl) {
        Intent intent = new Intent(context, AvatarActivity.class);
        intent.putExtra("url", avatarUrl);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        findViews();

        initData();

        bindListeners();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_back);
        moreButton = findViewById(R.id.btn_more);
        avatarView = findViewById(R.id.image_avatar);
        menuStub = findViewById(R.id.view_stub);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Cancelled is the default result, so leaving without a successful upload reports a
        // cancel.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        avatarUrl = intent.getStringExtra("url");

        // A null or empty URL shows the bundled default avatar instead.
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageUtils.loadImage(avatarView, avatarUrl);
        } else {
            avatarView.setImageResource(R.drawable.default_avatar);
        }

    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_more:
                showMenu();
                break;
            case R.id.btn_camera:
                // With network type 0, a toast is shown and the menu stays open without starting
                // the camera.
                if (DeviceUtils.getNetworkType() == 0) {
                    ToastUtils.showToast(R.string.no_network);
                    break;
                }

                if (cameraFile == null) {
                    cameraFile = new File(AppConfig.headCacheDir, "headSRC");
                }
                // The old capture is deleted so the existence check on the 5555 result can only
                // find the new photo.
                if (cameraFile.exists()) {
                    cameraFile.delete();
                }

                //拍照文件超过9M，就清空拍照头像缓存文件夹
                ThreadUtils.startDaemon(new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (CacheUtils.getDirSize(cameraFile.getParentFile()) > 9 * 1024 * 1024) {
                                CacheUtils.deleteFile(cameraFile.getParentFile());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The directory must exist before the camera app can write the photo into it.
                FileUtils.ensureParentDirExists(cameraFile.getPath());

                Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From API 24, a file URI cannot be handed to another app, so a FileProvider
                // content URI with a read grant is used; older versions get a plain file URI.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Uri imageUri = FileProvider.getUriForFile(this, "im.weshine.stickers.fileprovider", cameraFile);//通过FileProvider创建一个content类型的Uri
                    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                } else {
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                }

                startActivityForResult(imageCaptureIntent, 5555);
                hideMenu();
                break;
            case R.id.btn_album:
                if (DeviceUtils.getNetworkType() == 0) {
                    ToastUtils.showToast(R.string.no_network);
                    break;
                }

                // The picked image comes back as the result intent's data URI under request 6666.
                Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(albumIntent, 6666);
                hideMenu();
                break;
            case R.id.btn_cancel:
            // A tap on the dimmed area outside the menu closes it the same way cancel does.
            case R.id.root_container:
                hideMenu();
                break;

            default:
                break;
        }
    }

    /**
     * The menu views are only reachable once showMenu has inflated them, so menuContainer is set
     * whenever this runs. isAnimating turns true when the slide-out starts, and the menu root is
     * hidden when it ends.
     */
    private void hideMenu() {
        if (isAnimating) {
            return;
        }

        if (menuOutAnimation == null) {
            menuOutAnimation = AnimationUtils.loadAnimation(AvatarActivity.this, R.anim.dialog_out_up);
            menuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuRoot.setVisibility(View.GONE);
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        menuContainer.startAnimation(menuOutAnimation);
    }

    /**
     * isAnimating is set at once, not in onAnimationStart, so a second tap before the slide-in
     * starts is ignored. It is cleared when the slide-in ends.
     */
    private void showMenu() {
        if (isAnimating) {
            return;
        }
        isAnimating = true;

        // The stub is inflated only once; later opens reuse the views found here.
        if (menuRoot == null) {
            menuStub.setLayoutResource(R.layout.part_change_avatar);
            menuStub.inflate();

            // This id belongs to the inflated menu layout, and its clicks reach the root_container
            // case in onClick.
            menuRoot = this.findViewById(R.id.root_container);
            menuContainer = this.findViewById(R.id.anim_container);
            cameraButton = this.findViewById(R.id.btn_camera);
            albumButton = this.findViewById(R.id.btn_album);
            cancelButton = this.findViewById(R.id.btn_cancel);

            cameraButton.setOnClickListener(this);
            albumButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            menuRoot.setOnClickListener(this);
        }

        menuRoot.setVisibility(View.VISIBLE);

        if (menuInAnimation == null) {
            menuInAnimation = AnimationUtils.loadAnimation(AvatarActivity.this, R.anim.dialog_in_up);
            menuInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        menuContainer.startAnimation(menuInAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("avatar_activity", "===activity result==========request:" + requestCode + ",result:" + resultCode + "CODE:" + 5555);
        // A cancel from the camera, gallery or crop screen shows a toast and stops the flow with
        // no further step.
        if (resultCode == RESULT_CANCELED) {
            ToastUtils.showToast(R.string.btn_cancel);
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {
            case 4444:
                // The crop result is read from the file the crop was told to write. It is shown
                // and uploaded only if that file now exists, which is why cropImage deletes it
                // first.
                File headFile = new File(AppConfig.headCacheDir, "head.png");
                if (headFile.isFile() && headFile.exists()) {
                    if (avatarView != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(headFile.getAbsolutePath());
                        avatarView.setImageBitmap(bitmap);
                        uploadAvatar(headFile);
                    }
                }
                break;
            case 5555: //相机
                // Same path as in the camera click, so the photo is found even if this field was
                // lost.
                if (cameraFile == null) {
                    cameraFile = new File(AppConfig.headCacheDir, "headSRC");
                }

                if (cameraFile.exists() && cameraFile.isFile()) {
                    Log.e("avatar_activity", "===CROP==========request:" + requestCode + ",result:" + resultCode);
                    cropFile(cameraFile);
                }
                break;
            case 6666: //图库
                // The gallery's content URI goes straight to the crop screen.
                cropImage(intent.getData());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * The upload URL is signed with the auth parameters, and the response is parsed as
     * BaseBean<AvatarUp> through a TypeToken. The file goes as the multipart form field "file" in
     * a POST. On error, the exception message is shown and the result stays as it was. On success,
     * the new avatar URL is stored in UserPrefs and returned as the "avatar" extra with RESULT_OK;
     * the screen stays open.
     */
    private void uploadAvatar(File file) {
        SignedUrlBuilder urlBuilder = new SignedUrlBuilder("https://api.stickerapp.example/v3.0/account/uploadAvatar");
        urlBuilder.addAuthParams();
        Type type = new TypeToken<BaseBean<AvatarUp>>() {
        }.getType();
        setProgressDisabled(true);
        showProgress();
        new HttpRequest<AvatarUp>()
                .setUrl(urlBuilder.buildSignedUrl())
                .setResponseType(type)
                .setMethod("POST")
                .addFormField("file", file.getAbsolutePath())
                .setBodyType("multipart/form-data")
                .setCallback(new HttpRequest.Callback<AvatarUp>() {
                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showToast(e.getMessage());
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(AvatarUp content, BaseBean.Pagination pagination) {
                        hideProgress();
                        UserPrefs.setAvatar(content.avatar);
                        Intent intent = new Intent();
                        intent.putExtra("avatar", content.avatar);
                        setResult(RESULT_OK, intent);
                        ToastUtils.showToast("头像上传成功");
                    }
                })
                .execute();
    }

    /**
     * Starts the system crop action with a 1:1 aspect and a square output of 100 dp converted to
     * pixels; the output goes to head.png, and the result arrives under request 4444. On API 24
     * and later, the crop app is granted read access to the source URI.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*")
                .putExtra("crop", "true")
                .putExtra("scale", "true")
                .putExtra("scaleUpIfNeeded", true) //去黑边
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", ScreenUtils.dpToPx(100.0F))
                .putExtra("outputY", ScreenUtils.dpToPx(100.0F));
        File headFile = new File(AppConfig.headCacheDir, "head.png");
        // The output directory is created when it is missing, so the crop app can write the file.
        if (headFile.getParentFile() == null
                || !headFile.getParentFile().exists()) {
            FileUtils.ensureParentDirExists(headFile.getAbsolutePath());
        }
        if (headFile.exists()) {
            headFile.delete();
        }

        // The crop output target is always a plain file URI, on every API level.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 4444);
    }

    /**
     * Builds a URI for the captured camera file, a FileProvider content URI from API 24 and a file
     * URI before that, and passes it to cropImage.
     */
    public void cropFile(File file) {
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "im.weshine.stickers.fileprovider", cameraFile);
        } else {
            uri = Uri.fromFile(cameraFile);
        }

        cropImage(uri);

    }

}
