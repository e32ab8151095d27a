/*
 * Input dialog that posts a comment, optionally with pictures, to the target set by
 * setReplyTarget. The add button opens CustomGalleryActivity for at most maxMediaCount items in
 * total, and onActivityResult adds the picked items to mediaAdapter. With media, OK uploads the
 * items through UploadDialog and then calls submitComment with the upload's JSON; without media it
 * calls submitComment with none. submitComment sends a signed POST and, on success, reports to the
 * listener and dismisses. onPause and onResume carry the typed text across a pause.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.stickers.ui.adapter.SelectedMediaAdapter;
import im.weshine.stickers.ui.custom.InputRootRelativeLayout;
import im.weshine.stickers.util.StringUtils;
import im.weshine.stickers.util.ToastUtils;

import java.util.ArrayList;

public class CommentInputDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Filled by onPause() and written back in onResume(), so typed text survives the fragment
     * being paused and resumed.
     */
    private String savedText;

    public interface InputListener {
        void onSubmitted();

        void onCancelled();

        /**
         * The server's answer to the posted comment, as it came (a JSON string), for the page's
         * callback. Called on the request's thread.
         */
        void onCommented(String answer);
    }

    /**
     * Told when OK is tapped, on cancel, and with the server's answer; it may stay null, and every
     * call checks.
     */
    private InputListener listener;

    private InputRootRelativeLayout rootLayout;
    private EditText inputField;
    private TextView okButton;
    private View animContainer;
    private View addMediaButton;
    private RecyclerView mediaList;
    /**
     * Holds the picked media; its item count also sets how many more the gallery may return.
     */
    private SelectedMediaAdapter mediaAdapter;

    /**
     * Total media limit; the gallery is asked for the rest, so 3 picked gives 6.
     */
    private int maxMediaCount = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateDialog builds the dialog from this style.
        setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.dialog_input2, container);

        rootLayout = view.findViewById(R.id.dialog_root_container);
        inputField = view.findViewById(R.id.edit_content);
        okButton = view.findViewById(R.id.btn_dialog_ok);
        animContainer = view.findViewById(R.id.anim_container);
        addMediaButton = view.findViewById(R.id.btn_add_media);
        mediaList = view.findViewById(R.id.recycle_view);

        mediaAdapter = new SelectedMediaAdapter(getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mediaList.setLayoutManager(linearLayoutManager);
        mediaList.setAdapter(mediaAdapter);
        mediaAdapter.setListener(new SelectedMediaAdapter.SelectedMediaListener() {
            @Override
            public void onItemClick(int position) {

            }

            @Override
            public void onItemRemove(int index) {
                // The list hides once mediaAdapter.getItemCount() drops below 1.
                if (mediaAdapter.getItemCount() < 1) {
                    mediaList.setVisibility(View.GONE);
                }
            }
        });

        inputField.requestFocus();
        addMediaButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        animContainer.setOnClickListener(this);


        rootLayout.setMoveView(animContainer);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result only shows a toast and is not passed on to super.onActivityResult.
        if (resultCode == Activity.RESULT_CANCELED) {
            ToastUtils.showToast("取消");
        } else {
            switch (requestCode) {
                // 333 is the request code onClick gives startForResult. Picked items come in the
                // "all" extra and go to mediaAdapter with the list made visible; a missing or
                // empty list changes nothing.
                case 333:
                    if (data != null) {
                        ArrayList<CustomGalleryBean> selectedMedia = data.getParcelableArrayListExtra("all");
                        if (selectedMedia != null && selectedMedia.size() > 0) {
                            mediaList.setVisibility(View.VISIBLE);
                            mediaAdapter.addItems(selectedMedia);
                        }
                    }
                    break;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_add_media:
                // Counts the media already picked, so the gallery's limit plus the current picks
                // stay within maxMediaCount.
                int selectedCount = mediaAdapter == null ? 0 : mediaAdapter.getItemCount();
                CustomGalleryActivity.startForResult(CommentInputDialog.this, (maxMediaCount - selectedCount),
                        333);
                break;


            case R.id.btn_dialog_cancel:
                if (listener != null) {
                    listener.onCancelled();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok: {

                Editable text = inputField.getText();
                // Empty text ends here: no upload, no request, no onSubmitted. Whitespace alone
                // passes this check.
                if (text == null || TextUtils.isEmpty(text)) {
                    break;
                }

                ArrayList<CustomGalleryBean> selectedItems = mediaAdapter.getItems();
                // With media, the upload runs first and submitComment gets its JSON in onComplete;
                // upload error and cancel send nothing. Example: text of two spaces and one
                // picture. The upload runs, and the request carries imgs but no content.
                if (selectedItems != null && selectedItems.size() > 0) {
                    UploadDialog uploadProgressDialog = new UploadDialog();
                    uploadProgressDialog.setListener(new UploadDialog.UploadCallback() {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onComplete(String resultJson) {
                            submitComment(resultJson);

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    uploadProgressDialog.show(getFragmentManager(), "show_upload_progress");
                    uploadProgressDialog.startUpload(selectedItems);

                } else if (text != null && !TextUtils.isEmpty(text.toString().trim())) {
                    // Reached only without media and with text that is not only whitespace.
                    submitComment(null);
                }

                // Called as soon as the work starts, before any upload or request ends. It is also
                // reached when whitespace-only text without media sends nothing.
                if (listener != null) {
                    listener.onSubmitted();
                }
                break;
            }
        }
    }

    /**
     * Does nothing while replyTarget is null. The form always carries post_id; comment_id is added
     * for a reply, content when the trimmed text is not empty, and imgs when mediaJson is not
     * empty. The text is read from inputField at send time, so edits made during an upload are
     * sent.
     */
    private void submitComment(String mediaJson) {
        if (replyTarget != null) {

            final SignedUrlBuilder replyUrlBuilder = new SignedUrlBuilder("https://api.stickerapp.example/v3.0/post/createComment");
            replyUrlBuilder.addAuthParams();

            // No response type is set; onSuccess casts the data to String for onCommented.
            HttpRequest request = new HttpRequest<>()
                    .setUrl(replyUrlBuilder.buildSignedUrl())
                    .setResponseType(null)
                    .setMethod("POST")
                    .addFormField("post_id", replyTarget.postId)
                    .setCallback(new HttpRequest.Callback<Object>() {
                        @Override
                        public void onError(Exception e) {
                            // Only the exception message is shown; the dialog stays open with its
                            // text.
                            ToastUtils.showToast(e.getMessage());
                        }

                        @Override
                        public void onSuccess(Object data, BaseBean.Pagination pagination) {
                            ToastUtils.showToast("成功");
                            if (listener != null) {
                                listener.onCommented((String) data);
                            }
                            // Dismissal comes only after success, so on failure the dialog stays
                            // open.
                            CommentInputDialog.this.dismiss();
                        }
                    });

            if (!TextUtils.isEmpty(replyTarget.replytoCommentId)) {
                request.addFormField("comment_id", replyTarget.replytoCommentId);
            }

            if (inputField.getText() != null) {
                String text = inputField.getText().toString();
                if (!StringUtils.isNullOrEmpty(text.trim())) {
                    // The text is sent untrimmed; trim is used only for the check.
                    request.addFormField("content", text);
                }
            }

            if (mediaJson != null && !StringUtils.isNullOrEmpty(mediaJson)) {
                request.addFormField("imgs", mediaJson);
            }


            request.execute();
        }
    }

    private JSMediaComment replyTarget;

    /**
     * The page's comment call: the post and, for a reply, the comment answered. Set before show().
     */
    public void setReplyTarget(JSMediaComment replyTarget) {
        this.replyTarget = replyTarget;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // inputField is null before onCreateView. savedText stays null until the first onPause,
        // and setText(null) leaves the field empty.
        if (inputField != null) {
            inputField.setText(savedText);
            if (!TextUtils.isEmpty(savedText)) {
                inputField.setSelection(savedText.length());
            }
        }
    }

    @Override
    public void onPause() {
        // inputField is read without a null check, so onPause relies on onCreateView having run.
        Editable text = inputField.getText();
        if (text != null) {
            savedText = text.toString();
        }
        super.onPause();
    }
}
