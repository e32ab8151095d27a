/*
 * Shows a report form as a plain Dialog whose theme follows the owner activity's fullscreen flag.
 * It slides in on show and slides out before the real dismiss. The user picks a reason from a
 * radio group and submits it as a signed POST tied to the id given by setModularId. Picking the
 * last reason slides the reason panel out to the left and a free-text panel in from the right, and
 * the back button reverses the slide. One animating flag, set by both the enter and exit
 * animations, makes dismiss return early while either runs.
 */
package im.weshine.stickers.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

public class ReportDialog extends SafeDialog {
    private ReportCallback callback;
    private RadioGroup radioGroup;
    private RadioButton othersRadio;
    private RelativeLayout rootLayout;
    private View animContainer;
    private TextView titleText;
    private View typeContainer;
    private View contentContainer;
    private View backButton;
    private EditText contentEdit;
    private TextView okButton;

    private Context context;
    private Animation enterAnimation;
    private Animation exitAnimation;

    /**
     * True while the enter or exit view animation runs; dismiss() returns early during that time.
     */
    private boolean animating = false;
    /**
     * Id of the reported item, sent as modular_id; null until setModularId is called.
     */
    private String modularId;

    /**
     * Bounds of the reason panel after its first layout, used as the fixed frame for the sliding
     * animation.
     */
    private int typeLeft;
    private int typeRight;
    private int typeTop;
    private int typeBottom;

    public ReportDialog(Context context) {
        // The context is cast to Activity to read its window flags, so the constructor needs an
        // Activity context.
        super(context, (((Activity) context).getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
            ? R.style.PlayerTransFullTheme :
            R.style.PlayerTransTheme);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_report);
        rootLayout = findViewById(R.id.root_container);
        animContainer = findViewById(R.id.anim_container);
        titleText = findViewById(R.id.text_title);
        radioGroup = findViewById(R.id.radio_group);
        othersRadio = findViewById(R.id.radio_others);
        okButton = findViewById(R.id.btn_dialog_ok);
        typeContainer = findViewById(R.id.type_container);
        contentContainer = findViewById(R.id.content_container);
        backButton = findViewById(R.id.btn_back);
        contentEdit = findViewById(R.id.edit_content);
        // Runs after layout. It records the reason panel's bounds and gives the text panel the
        // same height, so the two panels can trade places without the dialog changing size.
        typeContainer.post(new Runnable() {
            @Override
            public void run() {
                typeRight = typeContainer.getRight();
                typeLeft = typeContainer.getLeft();
                typeTop = typeContainer.getTop();
                typeBottom = typeContainer.getBottom();

                ViewGroup.LayoutParams layoutParams = contentContainer.getLayoutParams();
                layoutParams.height = typeContainer.getHeight();
                contentContainer.setLayoutParams(layoutParams);
            }
        });
        // Only the last radio button has a listener, and picking it opens the text panel; the
        // other choices are read at submit time.
        othersRadio.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        rootLayout.setOnClickListener(clickListener);
        // animContainer consumes taps, so only taps outside it reach root_container and cancel.
        animContainer.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    @Override
    public void dismiss() {
        // A dismiss during either animation is dropped, so the exit animation is not restarted
        // mid-run.
        if (animating) {
            return;
        }
        // The exit animation and its listener are created once and reused for later dismissals.
        if (exitAnimation == null) {
            exitAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_out_up);
            exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    animContainer.setVisibility(View.GONE);
                    // Calls the superclass dismiss, because this class's dismiss would only start
                    // the exit animation again.
                    ReportDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animContainer.startAnimation(exitAnimation);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void show() {
        // Does nothing when isActivityAlive rejects the owner activity.
        if (!isActivityAlive(getOwnerActivity())) {
            return;
        }
        // The window is shown first so the view animation has something to run on.
        super.show();
        if (enterAnimation == null) {
            enterAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_in_up);
            enterAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        // Made visible again because the exit animation leaves the container GONE.
        animContainer.setVisibility(View.VISIBLE);
        animContainer.startAnimation(enterAnimation);
    }

    private void submitReport() {
        int type = radioGroup.getCheckedRadioButtonId();
        // Maps the checked radio id to reason codes 1 to 6; for example radio_violence sends type
        // 4.
        switch (type) {
            case R.id.radio_ad:
                type = 1;
                break;
            case R.id.radio_sexy:
                type = 2;
                break;
            case R.id.radio_polity:
                type = 3;
                break;
            case R.id.radio_violence:
                type = 4;
                break;
            case R.id.radio_gambling:
                type = 5;
                break;
            case R.id.radio_others:
                type = 6;
                break;
            default:
                break;
        }

        Editable content = contentEdit.getText();
        // The last reason requires non-blank text; the other reasons ignore the text field.
        if (type == 6 && (content == null || TextUtils.isEmpty(content.toString().trim()))) {
            ToastUtils.showToast("选择其他选项，必须填写原因");
            return;
        }
        SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder("https://hi.stickerapp.example/v3.0/report");
        signedUrlBuilder.addAuthParams();
        HttpRequest<Object> httpRequest = new HttpRequest<>()
                .setUrl(signedUrlBuilder.buildSignedUrl()).addFormField("modular_id", modularId).addFormField("modular_type", "post")
                .addFormField("type", String.valueOf(type))
                .setMethod("POST").setCallback(new HttpRequest.Callback<Object>() {
                    @Override
                    public void onSuccess(Object data, BaseBean.Pagination pagination) {
                        ToastUtils.showToast("感谢您的举报，我们将尽快处理");
                        // On success, the dialog closes through the animated dismiss, run via
                        // ThreadUtils.runOnMainThread. An error only shows a toast and leaves the
                        // dialog open.
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                ReportDialog.this.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showToast(e.getMessage());
                    }
                });
        // content is non-null here, because the check above already returned on null or blank text
        // for reason 6.
        if (type == 6) {
            httpRequest.addFormField("content", content.toString());
        }
        httpRequest.execute();
    }

    private void showOthersInput() {
        // Animates the reason panel's left edge from typeLeft to typeLeft - typeRight. Example:
        // with bounds 0..1080 the left edge runs from 0 to -1080, so the panel ends fully off to
        // the left.
        ValueAnimator translateAnimator = ValueAnimator.ofInt(typeLeft, typeLeft - typeRight);
        translateAnimator.setTarget(typeContainer);
        translateAnimator.setDuration(400L).start();
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left = (Integer) animation.getAnimatedValue();
                // Each frame positions both panels directly with layout(). The text panel's left
                // edge follows the reason panel's right edge; in the 0..1080 example it moves from
                // 1080 to 0.
                typeContainer.layout(left, typeTop, typeRight + left, typeBottom);
                contentContainer.layout(typeRight + left, typeTop, left + typeRight * 2 - typeLeft, typeBottom);
            }
        });
        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The reason panel is hidden once it is off-screen.
                typeContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The text panel is made visible before the slide so it can be seen coming in.
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void hideOthersInput() {
        // The reverse of showOthersInput: the left edge runs from typeLeft - typeRight back to
        // typeLeft, using the same layout arithmetic per frame.
        ValueAnimator translateAnimator = ValueAnimator.ofInt(typeLeft - typeRight, typeLeft);
        translateAnimator.setTarget(typeContainer);
        translateAnimator.setDuration(400L).start();
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left = (Integer) animation.getAnimatedValue();
                typeContainer.layout(left, typeTop, typeRight + left, typeBottom);
                contentContainer.layout(typeRight + left, typeTop, left + typeRight * 2 - typeLeft, typeBottom);
            }
        });
        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                contentContainer.setVisibility(View.GONE);
                // getOwnerActivity() can return null, so the keyboard is hidden only when an owner
                // is set.
                if (getOwnerActivity() != null) {
                    DeviceUtils.hideKeyboard(getOwnerActivity(), contentEdit);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        typeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * One listener shared by every clickable view, dispatching on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_dialog_ok:
                    submitReport();
                    break;
                case R.id.radio_others:
                    showOthersInput();
                    break;
                case R.id.btn_dialog_cancel:
                case R.id.root_container:
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dismiss();
                    break;
                case R.id.btn_back:
                    hideOthersInput();
                    // The text is cleared, so submitting the last reason later needs the text
                    // typed again.
                    contentEdit.setText(null);
                    break;
                default:
                    break;
            }
        }
    };

    public void setModularId(String modularId) {
        this.modularId = modularId;
    }

    /**
     * Subclasses override only what they need; onCancel does nothing by default.
     */
    public static abstract class ReportCallback {
        public void onCancel() {

        }
    }
}
