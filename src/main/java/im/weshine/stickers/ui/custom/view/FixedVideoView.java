/*
 * Holds back playback on mobile data until the user agrees, and sizes the view to the video's
 * aspect ratio. On mobile data without permission, setVideoURI parks the uri and headers, and
 * start() shows a confirm dialog. Once playback may go ahead, start() loads the parked uri and
 * plays. The global AppConfig.mobileDataPlaybackAllowed flag, once the dialog sets it, lets later
 * calls straight through. setVideoSize feeds onMeasure, and needsLayout records that a measure
 * pass ran before any size was known.
 */
package im.weshine.stickers.ui.custom.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.dialog.UpdateDialog;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ToastUtils;

import java.util.Map;

public class FixedVideoView extends VideoView {

    /**
     * Video dimensions in pixels from setVideoSize; while either is 0, onMeasure keeps the default
     * size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set when onMeasure ran without both sizes, so the next setVideoSize requests a layout even
     * if the size is unchanged.
     */
    private boolean needsLayout = false;
    /**
     * Uri held back by setVideoURI on mobile data; start() loads it and clears it together with
     * pendingHeaders once playback may go ahead.
     */
    private Uri pendingUri;

    private boolean warningShown = false;

    private Map<String, String> pendingHeaders;

    public FixedVideoView(Context context) {
        super(context);
    }

    public FixedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // A null uri is ignored: nothing is stopped and nothing is parked.
        if (uri == null) {
            return;
        }

        // network type 0 = none, 1 = wifi; on mobile data the uri waits until playback is allowed
        if (!AppConfig.mobileDataPlaybackAllowed && DeviceUtils.getNetworkType() != 1 && DeviceUtils.getNetworkType() != 0) {
            pendingUri = uri;
            pendingHeaders = headers;
            return;
        }
        // The previous video is stopped before the new one is set; an IllegalStateException from
        // the player is printed and swallowed.
        stopPlayback();
        try {
            super.setVideoURI(uri, headers);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        // A new size also asks for a layout, so a second video gets its own proportions.
        boolean changed = videoWidth != this.videoWidth || videoHeight != this.videoHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (needsLayout || changed) {
            requestLayout();
        }
    }

    @Override
    public void start() {
        // Type 0 means no network: only a toast, nothing plays, and pendingUri is kept.
        if (DeviceUtils.getNetworkType() == 0) {
            ToastUtils.showToast("网络异常，请检查网络设置");
        } else if (DeviceUtils.getNetworkType() != 1 && !AppConfig.mobileDataPlaybackAllowed) {
            // Mobile data without permission: the dialog decides. Confirm sets the global flag, so
            // the setVideoURI call inside it is no longer held back. Cancel finishes the hosting
            // BaseActivity. Without a BaseActivity host the dialog is never shown and start() does
            // nothing.
            UpdateDialog warningDialog = new UpdateDialog();
            warningDialog.setContent("目前正使用数据流量，是否继续播放视频？");
            warningDialog.setTitle("温馨提示");
            warningDialog.setListener(new UpdateDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    AppConfig.mobileDataPlaybackAllowed = true;
                    if (pendingUri != null) {
                        setVideoURI(pendingUri, pendingHeaders);
                        pendingUri = null;
                        pendingHeaders = null;
                    }
                    FixedVideoView.super.start();
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    Context context = FixedVideoView.this.getContext();
                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity)context).finish();
                    }
                }
            }
            );
            Context context = getContext();
            if (context != null  && context instanceof BaseActivity) {
                warningDialog.show(((BaseActivity)context).getSupportFragmentManager(), "tips_dialog");
            }

        } else {
            // Wi-Fi, or mobile data already allowed, so setVideoURI passes its check here and the
            // parked uri is loaded before super.start().
            if (pendingUri != null) {
                setVideoURI(pendingUri, pendingHeaders);
                pendingUri = null;
                pendingHeaders = null;
            }
            setBackground(null);
            super.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a known video size this is getDefaultSize of 0 against each spec.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            // The spec sizes are taken whatever their mode, then the side too long for the video's
            // ratio is shrunk. Example: a 1280x720 video in a 1080x1920 spec. 1280*1920 is more
            // than 720*1080, so height becomes 720*1080/1280 = 607 and the view is 1080x607.
            width = widthSpecSize;
            height = heightSpecSize;
            if (videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
                width = videoWidth * heightSpecSize / videoHeight;
            } else if (videoWidth * heightSpecSize > videoHeight * widthSpecSize) {
                height = videoHeight * widthSpecSize / videoWidth;
            }
            // needsLayout records whether this pass had a video size to use.
            needsLayout = false;
        } else {
            needsLayout = true;
        }
        setMeasuredDimension(width, height);
    }
}
