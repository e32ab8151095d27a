/*
 * Shows a bottom panel that lets the user recommend the app itself on one of four platforms.
 * onCreateView builds a fixed ShareContent and makes sure a launcher-icon file exists on disk to
 * serve as its image. show and dismiss slide the panel in and out, and they share one animating
 * flag, so a dismiss issued mid-animation is dropped. A platform button writes its key into the
 * shared ShareContent, logs an analytics event and hands the content to ShareHelper before
 * dismissing. A tap outside the panel or on cancel notifies the optional CancelListener and then
 * dismisses.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.StreamUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ShareAppDialog extends BaseDialogFragment implements
        View.OnClickListener {

    /**
     * Callback for a cancel by backdrop tap or cancel button; onCancel is empty by default, so a
     * subclass overrides it only when it needs to react.
     */
    public static abstract class CancelListener {

        public void onCancel() {
        }

    }

    /**
     * True from the start to the end of either the show or the hide animation; dismiss checks it,
     * so a dismiss during the slide-in, or a second one during the slide-out, is ignored rather
     * than restarting the panel.
     */
    private boolean animating = false;
    private LinearLayout animContainer;
    private TextView cancelButton;
    private CancelListener cancelListener;
    private TextView friendButton;
    private Animation hideAnimation;
    private TextView qqButton;
    private TextView qzoneButton;
    private RelativeLayout rootContainer;
    private Animation showAnimation;
    private TextView wechatButton;

    /**
     * Built once per view creation; each platform tap overwrites only its platform field, so
     * title, link and image carry over between taps.
     */
    private ShareContent shareContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitwise test is true only when FLAG_FULLSCREEN is set on the host activity's window,
        // and the dialog's style follows that state.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        } else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        super.show(manager, tag);
        // Posted, so it runs after the committed transaction has created the view.
        ThreadUtils.runOnMainThreadDelayed(new ThrowingRunnable() {
            @Override
            protected void execute() {
                // The animation and its listener are created on the first show and reused for
                // every later show.
                if (showAnimation == null) {
                    showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_in_up);
                    showAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                // Made visible before starting, because the hide listener leaves the panel GONE
                // after a previous dismissal.
                animContainer.setVisibility(View.VISIBLE);
                animContainer.startAnimation(showAnimation);
            }
        }, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_share_app, container);
        rootContainer = rootView.findViewById(R.id.root_container);
        animContainer = rootView.findViewById(R.id.anim_container);

        qqButton = rootView.findViewById(R.id.btn_share_to_qq);
        wechatButton = rootView.findViewById(R.id.btn_share_to_wechat);
        qzoneButton = rootView.findViewById(R.id.btn_share_to_qzone);
        friendButton = rootView.findViewById(R.id.btn_share_to_friend);
        cancelButton = rootView.findViewById(R.id.btn_dialog_cancel);

        // Title, type, description and link are fixed; only platform and image vary between
        // dialogs and taps.
        shareContent = new ShareContent();
        shareContent.title = "闪萌";
        shareContent.type = "app";
        shareContent.description = "超好用的动态图搜索神器,海量gif表情包,更有神秘的神配图功能等你发现.";
        shareContent.link = "http://a.app.qq.com/o/simple.jsp?pkgname=im.weshine.stickers";
        // The share image is the launcher icon, copied from raw resources when missing.
        String path = AppConfig.imageCacheDir + "/share/ic_launcher.png";
        File file = new File(path);
        // Any failed check, for example a file of length 0, triggers a fresh copy; otherwise the
        // cached file is used as it is.
        if (!file.exists() || !file.isFile() || !file.canRead() || file.length() <= 0L) {
            FileUtils.ensureFileExists(file);
            try {
                // The output is opened first, so a failure to open it leaves no input open.
                FileOutputStream out = new FileOutputStream(file);
                StreamUtils.copyAndClose(getResources().openRawResource(R.raw.ic_launcher), out);
                // The image path is set only after the copy call returns, so when opening the
                // output throws, image stays null and shareToPlatform shows the failure toast
                // instead of sharing.
                shareContent.image = path;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            shareContent.image = path;
        }

        // The panel gets the same listener, so a tap on it reaches the default branch of onClick
        // and does nothing, rather than counting as a cancel.
        animContainer.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);

        rootContainer.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void dismiss() {
        // While either animation runs, the call is dropped, not queued.
        if (!animating) {
            if (hideAnimation == null) {
                hideAnimation = AnimationUtils
                        .loadAnimation(getActivity(), R.anim.dialog_out_up);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The real dismissal happens only once the slide-out finishes; the panel
                        // is then set GONE, so a later show starts from a hidden state.
                        ShareAppDialog.super.dismiss();
                        animating = false;
                        animContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            animContainer.startAnimation(hideAnimation);
        }

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // A backdrop tap and the cancel button are handled alike: the listener is notified
            // first, then the animated dismiss runs.
            case R.id.root_container:
            case R.id.btn_dialog_cancel:
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_share_to_qq:
                // Each platform button only sets the key that ShareHelper and the analytics event
                // read, then shares.
                shareContent.platform = "QQ";
                shareToPlatform();
                break;
            case R.id.btn_share_to_wechat:
                shareContent.platform = "WeChatSession";
                shareToPlatform();
                break;
            case R.id.btn_share_to_qzone:
                shareContent.platform = "QZone";
                shareToPlatform();
                break;
            case R.id.btn_share_to_friend:
                shareContent.platform = "WeChatTimeline";
                shareToPlatform();
                break;
            default:
                break;
        }
    }

    private void shareToPlatform() {
        // Catches the case where copying the icon failed in onCreateView and no image path was
        // recorded.
        if (TextUtils.isEmpty(shareContent.image)) {
            ToastUtils.showToast("分享失败");
            return;
        }
        // The analytics source depends on the host activity; for example, inside MainActivity the
        // QQ button logs from=tab_mine and type=QQ, and any other host logs from=web_view.
        String from = getActivity() instanceof MainActivity ? "tab_mine" : "web_view";
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("from", from);
        param.put("type", shareContent.platform);
        MobclickAgent.onEvent(getContext(), "recommend_app", param);

        ShareHelper.share(getActivity(), shareContent);
        // Dismissal follows the share call; if the show animation is still running, dismiss
        // ignores it and the panel stays open.
        dismiss();
    }
}
