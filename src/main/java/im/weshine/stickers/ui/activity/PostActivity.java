/*
 * Screen for writing a post with text and media picked into a three-column grid. Adding media
 * first passes the read-storage check in PostPermissionHelper, then opens CustomGalleryActivity,
 * and the returned list replaces the grid's contents. Submitting needs at least one media item and
 * a network. UploadDialog uploads the items, and its result string becomes the imgs field of a
 * signed POST that also carries the text. The activity returns RESULT_CANCELED unless the POST
 * succeeds, in which case it returns RESULT_OK with the response.
 */
package im.weshine.stickers.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.StringUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.stickers.ui.adapter.MediaAdapter;
import im.weshine.stickers.ui.custom.listView.RecyclerViewInScroll;
import im.weshine.stickers.ui.dialog.UploadDialog;
import permissions.dispatcher.PermissionRequest;

import java.util.ArrayList;
import java.util.Properties;

public class PostActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private RecyclerViewInScroll recyclerView;
    private MediaAdapter adapter;
    private View backButton;
    private TextView submitButton;
    private long lastClickTime;

    public static void start(Context context) {
        Intent intent = new Intent(context, PostActivity.class);

        // An activity context starts this screen for a result with request code 1120, so the
        // caller can read server_result. Any other context gets a plain start with no result.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1120);
        } else {
            context.startActivity(intent);
        }
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PostActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // Set up front, so leaving by back or the back button reports a cancel. Only a successful
        // submitPost replaces it.
        setResult(Activity.RESULT_CANCELED);
        bindViews();
        initRecyclerView();
        bindListeners();
    }


    private void bindViews() {
        contentEdit = findViewById(R.id.edit_content);
        recyclerView = findViewById(R.id.recycle_view);
        submitButton = findViewById(R.id.btn_submit);
        backButton = findViewById(R.id.btn_back);
    }

    @Override
    protected void onPause() {
        //mobclick
        MobclickAgent.onPageEnd("post");
        // Ends the page-tracking span that onResume begins.
        StatService.trackEndPage(GifApplication.getContext(), "发帖页面");
        super.onPause();
    }

    @Override
    protected void onResume() {
        //mobclick
        MobclickAgent.onPageStart("post");
        StatService.trackBeginPage(GifApplication.getContext(), "发帖页面");
        super.onResume();
    }

    private void initRecyclerView() {
        adapter = new MediaAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Item taps do nothing. The add tap ignores its position and goes through the permission
        // helper, which calls openGallery once read permission is held.
        adapter.setListener(new MediaAdapter.MediaListener() {
            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onAddClick(int position) {
                PostPermissionHelper.requestStoragePermission(PostActivity.this);
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sends the form POST to a URL signed with the auth params. The callback finishes the screen
     * only on success; an error just shows the exception message.
     */
    private void submitPost(String imgs) {
        SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder("https://posts.example/v3.0/post/create");
        signedUrlBuilder.addAuthParams();

        HttpRequest<String> request = new HttpRequest<String>()
                .setResponseType(null)
                .setUrl(signedUrlBuilder.buildSignedUrl())
                .setMethod("POST")
                .setCallback(new HttpRequest.Callback<String>() {

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String data, BaseBean.Pagination pagination) {
                        // The register time is compared against seconds since the epoch, so it is
                        // in seconds. For example, 36 hours ago gives 129600 seconds, and the
                        // integer division gives 1, so signUpDay is 2. A negative stored time is
                        // reported unchanged.
                        long time = UserPrefs.getRegisterTime();
                        int signUpDay;
                        if (time >= 0) {
                            long currentTime = System.currentTimeMillis() / 1000;
                            signUpDay = (int) ((((currentTime - time) / 60) / 60) / 24);
                            signUpDay++;
                        } else {
                            signUpDay = (int) time;
                        }

                        Properties prop = new Properties();
                        prop.setProperty("uid", UserPrefs.getUserId());
                        prop.setProperty("SignUpDay", "" + signUpDay);
                        StatService.trackCustomKVEvent(GifApplication.getContext(), "发帖成功", prop);

                        ToastUtils.showToast("发送成功啦～");

                        Intent intent = new Intent();
                        // The raw response string goes back to the caller started through start()
                        // under server_result.
                        intent.putExtra("server_result",data);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                    }
                });

        if (contentEdit.getText() != null) {
            String postContent = contentEdit.getText().toString();
            // Blank text is left out, but non-blank text is sent untrimmed.
            if (!StringUtils.isNullOrEmpty(postContent.trim())) {
                request.addFormField("content", postContent);
            }
        }

        if (imgs != null && !StringUtils.isNullOrEmpty(imgs)) {
            request.addFormField("imgs", imgs);
        }

        request.execute();
    }

    @Override
    public void onClick(View v) {
        long currentTimeMillis = System.currentTimeMillis();
        // One 1000 ms window is shared by both buttons. A tap at t=0 is accepted, one at t=800 is
        // ignored, and one at t=1200 is accepted. Ignored taps do not move lastClickTime.
        if (currentTimeMillis - lastClickTime > 1000) {
            lastClickTime = currentTimeMillis;
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_submit:
                    ArrayList<CustomGalleryBean> selectedMedia = adapter.getMediaList();
                    // Text alone cannot be posted. The toast wording only changes with whether
                    // text was typed.
                    if (selectedMedia == null || selectedMedia.size() <= 0) {
                        Editable text = contentEdit.getText();
                        boolean isNotEmpty = text != null && !StringUtils.isNullOrEmpty(text.toString().trim());
                        if (isNotEmpty) {
                            ToastUtils.showToast("至少选择一个视频或一张图片哟~");
                        } else {
                            ToastUtils.showToast("请导入图片或视频呦~");
                        }
                        return;
                    }
                    // A network type of 0 is treated as no connection and stops before anything is
                    // uploaded.
                    if (DeviceUtils.getNetworkType() == 0) {
                        ToastUtils.showToast(getString(R.string.no_network));
                        return;
                    }

                    UploadDialog uploadDialog = new UploadDialog();
                    // Only a completed upload leads to the POST. A cancel or error leaves the
                    // screen as it is.
                    uploadDialog.setListener(new UploadDialog.UploadCallback() {
                        @Override
                        public void onComplete(String result) {
                            submitPost(result);
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
                    // The dialog is attached before the upload starts, and its result arrives
                    // through onComplete.
                    uploadDialog.show(getSupportFragmentManager(), "show_upload_progress");
                    uploadDialog.startUpload(selectedMedia);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for any request code toasts and returns before super.onActivityResult
        // runs.
        if (RESULT_CANCELED ==resultCode){//取消
            ToastUtils.showToast("取消");
            return;
        }
        switch (requestCode) {
            case 12232:
                if (null != data) {
                    // Replaces the whole list. The gallery was given the current selection, so it
                    // hands back the full set under "all".
                    ArrayList<CustomGalleryBean> selectedMedia = data.getParcelableArrayListExtra("all");
                    if (adapter != null) {
                        adapter.setMediaList(selectedMedia);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PostPermissionHelper ignores every request code but its own.
        PostPermissionHelper.onRequestPermissionResult(this, requestCode, grantResults);
    }

    void onStoragePermissionDenied() {
        ToastUtils.showToast("缺少外部存储空间读写权限，无法读取媒体信息");
    }

    /**
     * Gets the same message as onStoragePermissionDenied. The helper picks between the two by
     * whether the system would still show a rationale.
     */
    void onStoragePermissionDeniedAgain() {
        ToastUtils.showToast("缺少外部存储空间读写权限，无法读取媒体信息");
    }

    void openGallery() {
        // Runs before the gallery opens, once read permission is known to be held.
        AppConfig.resetCacheDirs();
        DeviceUtils.getWeshineUuid();

        ArrayList<CustomGalleryBean> selectedMedia = null;
        if (adapter != null) {
            //是为了恢复已选择的item
            selectedMedia = adapter.getMediaList();
        }

        // The request code 12232 must match the case in onActivityResult, or the selection is
        // dropped.
        CustomGalleryActivity.startForResult(this, 9, 12232, selectedMedia);
    }

    void runPermissionRetry(PermissionRequest callback) {
        // Proceeds at once without showing any rationale, so the helper requests the permission
        // again immediately.
        callback.proceed();
    }
}
