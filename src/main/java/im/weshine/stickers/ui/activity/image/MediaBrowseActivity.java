/*
 * Shows a full-screen image pager for a post's pictures, passed in as a JSBigImage, with a
 * position counter, a back button and a share sheet. The sheet opens from the more button or from
 * a long press on an image. onCreate runs initViews, initData and initListeners in that order,
 * because initListeners attaches a click listener to the adapter that initData creates. The bean's
 * reportId decides whether the sheet offers reporting and is also sent with an entry analytics
 * event. Page changes keep currentIndex and the counter current.
 */
package im.weshine.stickers.ui.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSBigImage;
import im.weshine.stickers.bean.JSShare;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.adapter.ImagePagerAdapter;
import im.weshine.stickers.ui.dialog.ShareDialog;

import java.util.ArrayList;
import java.util.Properties;

/**
 * 图片详情页面
 */
public class MediaBrowseActivity extends BaseActivity implements View.OnClickListener {
    private TextView positionText;
    private ViewPager viewPager;
    private View moreButton, backButton;

    // 分享对话框
    private ShareDialog shareDialog;
    private String reportId;

    private ArrayList<String> imageUrls;
    private ImagePagerAdapter adapter;
    private JSBigImage imageData;
    private int currentIndex = 0;

    public static void start(Context context, JSBigImage imagesBean) {
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        // Stores the bean under "images_bean", the key initData casts back to JSBigImage.
        intent.putExtra("images_bean", imagesBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.scale_in, 0);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_browse);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        positionText = findViewById(R.id.text_position);
        viewPager = findViewById(R.id.view_pager);
        moreButton = findViewById(R.id.btn_more);
        backButton = findViewById(R.id.btn_back);
    }

    private void initData() {
        imageUrls = getIntent().getStringArrayListExtra("images");
        imageData = (JSBigImage) getIntent().getSerializableExtra("images_bean");
        if (imageData != null) {
            reportId = imageData.reportId;
            currentIndex = imageData.index;
            // The counter is one-based, so index 0 of 4 images shows "1/4".
            positionText.setText((currentIndex + 1) + "/" + imageData.list.size());
            imageUrls = new ArrayList<>();
            for (JSBigImage.Image image : imageData.list) {
                imageUrls.add(image.url);
            }
        }

        adapter = new ImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);
        // Only a positive index inside the adapter's count moves the pager; 0 or an out-of-range
        // value stays on the first page.
        if (currentIndex > 0 && currentIndex < adapter.getCount()) {
            viewPager.setCurrentItem(currentIndex);
        }

        // Sends the post id with the entry event. Properties rejects a null value, so a missing
        // reportId makes setProperty throw, and the empty catch skips the event.
        try {
            Properties prop = new Properties();
            prop.setProperty("帖子id", reportId);
            StatService.trackCustomKVEvent(GifApplication.getContext(), "进入帖子图片浏览页", prop);
        } catch (Exception ignore) {
        }
    }

    private void initListeners() {
        moreButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // A tap on an image closes the browser. A long press opens the share sheet and returns
        // true so the press is consumed.
        adapter.setListener(new ImagePagerAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(View view) {
                finish();
            }

            @Override
            public boolean onImageLongClick(View view) {
                showShareDialog();
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                if (imageUrls != null) {
                    positionText.setText((position + 1) + "/" + imageUrls.size());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both analytics services get a start here and a matching end in onPause, under the same
        // page names.
        MobclickAgent.onPageStart("post_image_preview");
        StatService.trackBeginPage(GifApplication.getContext(), "套图浏览页");
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("post_image_preview");
        StatService.trackEndPage(GifApplication.getContext(), "套图浏览页");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_more:
                showShareDialog();
                break;
        }
    }

    private void showShareDialog() {
        // The dialog is built once and reused, but its content is rebuilt on each call so it
        // matches the page currently shown.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        JSShare shareData = new JSShare(true);
        shareData.type = "image";
        shareData.platform = new ArrayList<>();
        shareData.platform.add("QQ");
        shareData.platform.add("WeChatSession");
        shareData.platform.add("WeChatTimeline");
        shareData.platform.add("QZone");
        shareData.platform.add("store");
        // The report option and id are added only when reportId has non-blank text, so a value
        // such as "  " counts as absent.
        if (reportId != null && !reportId.trim().isEmpty()) {
            shareData.platform.add("report");
            shareData.data.reportId = reportId;
        }
        // The URL is taken from the bean's list at the pager's current item, not from imageUrls or
        // currentIndex.
        shareData.data.url = imageData.list.get(viewPager.getCurrentItem()).url;

        shareDialog.setShareContent(shareData, null);
        shareDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish, so the scale-out replaces the default closing
        // animation.
        overridePendingTransition(0, R.anim.scale_out);
    }
}
