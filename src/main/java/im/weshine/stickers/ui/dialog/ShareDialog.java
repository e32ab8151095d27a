/*
 * Plain-dialog share sheet driven by a JSShare request from a web page. setShareContent filters
 * the requested platform keys and splits them into a share row and a second row for downloads,
 * report and store. It then splices page-defined custom entries into the share row and hands both
 * lists to their RecyclerView adapters. A tap on an entry builds a ShareContent from the request
 * data, logs an analytics event, passes the content to ShareHelper and calls the page's JavaScript
 * callback through the stored WebView, then dismisses. show and dismiss slide the panel in and out
 * and share an animating flag that drops dismiss calls made mid-animation.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSShare;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.ui.adapter.share.PlatformAdapter;
import im.weshine.stickers.ui.adapter.share.ShareAdapter;
import im.weshine.stickers.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends SafeDialog {

    public static abstract class CancelListener {

        public void onCancel() {
        }

    }

    private Context context;
    private boolean animating = false;

    private CancelListener cancelListener;
    private TextView cancelButton;
    private LinearLayout animContainer;
    private RelativeLayout rootContainer;
    private String jsCallback;
    private RecyclerView shareRecycler;
    private RecyclerView otherRecycler;

    private Animation showAnimation;
    private Animation hideAnimation;

    // Platforms listed here go to the second row instead of the share row.
    private Map<String, Boolean> otherRowPlatforms = new HashMap<String, Boolean>() {{
        // Used as a set: only the presence of a key matters, which setShareContent tests with get
        // != null.
        put("DownloadImage", true);
        put("DownloadVideo", true);
        put("StoreVideo", true);
        put("report", true);
        put("store", true);
    }};
    /**
     * Filled by setShareContent. shareTargets holds platform keys plus custom entries as their
     * index strings, and otherTargets holds the second-row keys.
     */
    private ArrayList<String> shareTargets;
    private ArrayList<String> otherTargets;

    private JSShare.Data shareData;
    private String shareType;
    private WebView webView;
    /**
     * Same list as jsShare.custom; a custom tap indexes into it with the position the adapter
     * reports.
     */
    private List<JSShare.Platform> customPlatforms;

    /**
     * Only the backdrop and cancel act here. The panel is registered too, so a tap on it lands
     * here, matches no case and does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.root_container:
                case R.id.btn_dialog_cancel:
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                    dismiss();
                    break;
            }
        }
    };
    private ShareAdapter shareAdapter;
    private PlatformAdapter otherAdapter;

    public ShareDialog(Context context) {
        // The context must be an Activity, otherwise the cast throws ClassCastException. The
        // fullscreen flag of that activity's window chooses between the two themes before any view
        // exists.
        super(context, (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN
                ? R.style.PlayerTransFullTheme : R.style.PlayerTransTheme);
        initViews(context);
    }

    private void initViews(final Context ownerActivity) {
        context = ownerActivity;
        setContentView(R.layout.dialog_share2);

        rootContainer = findViewById(R.id.root_container);
        animContainer = findViewById(R.id.anim_container);

        cancelButton = findViewById(R.id.btn_dialog_cancel);

        shareRecycler = findViewById(R.id.recycle_view_share);
        otherRecycler = findViewById(R.id.recycle_view_other);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        shareRecycler.setLayoutManager(layoutManager);

        shareAdapter = new ShareAdapter(context);
        if (shareTargets != null) {
            shareAdapter.setData(shareTargets, customPlatforms);
        }
        shareRecycler.setAdapter(shareAdapter);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        otherRecycler.setLayoutManager(layoutManager);

        otherAdapter = new PlatformAdapter(context);
        if (otherTargets != null) {
            otherAdapter.setData(otherTargets);
        }
        otherRecycler.setAdapter(otherAdapter);

        rootContainer.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        animContainer.setOnClickListener(clickListener);

        shareAdapter.setOnShareClickListener(new ShareAdapter.OnShareClickListener() {
            @Override
            public void onShareClick(int position, boolean is3rd, String callback) {
                // Custom entries skip ShareHelper. The event is logged with the custom title, and
                // the page's own callback for that entry is run with no arguments; for example,
                // callback doShare runs javascript:doShare().
                if (is3rd) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", customPlatforms.get(position).title);
                    map.put("shareContentType", shareType);
                    map.put("shareContent", shareData == null ? null : shareData.url);
                    MobclickAgent.onEvent(context, "share", map);
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "()");
                    }
                } else {
                    // Without request data a built-in platform tap does nothing, and the sheet
                    // stays open because the dismiss below is never reached.
                    if (shareData == null) {
                        return;
                    }
                    ShareContent shareContent = new ShareContent();
                    shareContent.type = shareType;
                    // For image shares the content URL itself is the image; for other types the
                    // URL serves as the link and the image comes from icon.
                    shareContent.image = "image".equals(shareType) ?
                            shareData.url : shareData.icon;
                    shareContent.title = shareData.title;
                    shareContent.link = shareData.url;
                    shareContent.description = shareData.content;
                    shareContent.contentType = shareData.type;
                    shareContent.platform = shareTargets.get(position);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", shareContent.platform);
                    map.put("shareContentType", shareContent.type);
                    map.put("shareContent", shareContent.link);
                    MobclickAgent.onEvent(context, "share", map);
                    ShareHelper.share((Activity) context, shareContent);
                    if (webView != null) {
                        // Reports the chosen key back to the page; for example, jsCallback onShare
                        // with key QQ runs javascript:onShare('QQ').
                        webView.loadUrl("javascript:" + jsCallback + "('" + shareTargets.get(position) + "')");
                    }
                }
                dismiss();
            }
        });
        otherAdapter.setOnItemClickListener(new PlatformAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Uses the same mapping as the share row, plus reportId and videoUrl for the
                // second-row actions. With null data the tap is ignored and the sheet stays open.
                if (shareData != null) {
                    ShareContent shareContent = new ShareContent();
                    shareContent.type = shareType;
                    shareContent.image = "image".equals(shareType) ?
                            shareData.url : shareData.icon;
                    shareContent.title = shareData.title;
                    shareContent.link = shareData.url;
                    shareContent.description = shareData.content;
                    shareContent.platform = otherTargets.get(position);
                    shareContent.reportId = shareData.reportId;
                    shareContent.videoUrl = shareData.videoUrl;
                    shareContent.contentType = shareData.type;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("shareMethodType", shareContent.platform);
                    map.put("shareContentType", shareContent.type);
                    map.put("shareContent", shareContent.link);
                    MobclickAgent.onEvent(context, "share", map);
                    ShareHelper.share((Activity) context, shareContent);
                    if (webView != null) {
                        webView.loadUrl("javascript:" + jsCallback + "('" + otherTargets.get(position) + "')");
                    }
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // A dismiss during the slide-in or slide-out is dropped, not queued.
        if (!animating) {
            if (hideAnimation == null) {
                hideAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_out_up);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        // Hiding and the real dismissal are posted to the panel's queue, so they
                        // run after this animation callback has returned.
                        animContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                animContainer.setVisibility(View.GONE);
                                ShareDialog.super.dismiss();
                            }
                        });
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
    public void cancel() {
        super.cancel();
    }

    /**
     * A null request leaves the previous lists and data untouched. The filtering below removes
     * keys from the caller's jsShare.platform list itself.
     */
    public void setShareContent(JSShare jsShare, WebView webView) {
        if (jsShare == null) {
            return;
        }

        // The lists are reused and cleared, so repeated calls replace their contents rather than
        // append to them.
        if (shareTargets == null) {
            shareTargets = new ArrayList<>();
        } else {
            shareTargets.clear();
        }

        if (otherTargets == null) {
            otherTargets = new ArrayList<>();
        } else {
            otherTargets.clear();
        }

        if (jsShare.platform != null && jsShare.platform.size() > 0) {
            // These three keys are never shown, whatever the page asks for; DownloadVideo is also
            // dropped when DeviceUtils.isFlyme() reports true.
            jsShare.platform.remove("Sticker");
            jsShare.platform.remove("DingTalk");
            jsShare.platform.remove("WeiBo");

            if (DeviceUtils.isFlyme()) {
                jsShare.platform.remove("DownloadVideo");
            }

            // Keeps the page's order within each row; for example, [QQ, DownloadImage,
            // WeChatSession, report] gives the share row [QQ, WeChatSession] and the other row
            // [DownloadImage, report].
            for (String platform : jsShare.platform) {
                if (otherRowPlatforms.get(platform) != null) {
                    otherTargets.add(platform);
                } else {
                    shareTargets.add(platform);
                }
            }
        }

        if (jsShare.custom != null && jsShare.custom.size() > 0) {
            int size = jsShare.custom.size();

            // Custom entries are inserted at their requested index (the end included); the entry
            // holds their position in custom.
            for (int i = 0; i < size; i++) {
                JSShare.Platform platform = jsShare.custom.get(i);
                // Each index is checked against the list as it grows. With share row [QQ,
                // WeChatSession] and custom indexes 0, 3 and 9, the first goes to the front and
                // the second to the end of the now 3-long list; the third is skipped because 9
                // exceeds the size of 4.
                if (platform.index <= shareTargets.size()) {
                    shareTargets.add(platform.index, String.valueOf(i));
                }
            }
        }

        // Stored for the click listeners, which read these fields at tap time.
        jsCallback = jsShare.callback;
        customPlatforms = jsShare.custom;
        shareType = jsShare.type;
        shareData = jsShare.data;
        this.webView = webView;
        // The adapters are refreshed directly; they already exist once the constructor has run.
        if (otherAdapter != null) {
            otherAdapter.setData(otherTargets);
        }
        if (shareAdapter != null) {
            shareAdapter.setData(shareTargets, jsShare.custom);
        }
    }

    @Override
    public void show() {
        // Nothing is shown when isActivityAlive rejects the owner activity.
        if (!isActivityAlive(getOwnerActivity())) {
            return;
        }

        super.show();

        // The show animation is created on first use and reused afterwards.
        if (showAnimation == null) {
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_in_up);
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

        // Made visible again because a completed dismiss leaves the panel GONE.
        animContainer.setVisibility(View.VISIBLE);
        animContainer.startAnimation(showAnimation);
    }
}
