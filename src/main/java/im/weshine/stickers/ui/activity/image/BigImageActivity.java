/*
 * Shows a full-screen, swipeable pager of images passed in as a JSBigImage, with a "current/total"
 * counter and buttons to open the current image's link, save it, or share it to WeChat or QQ.
 * start() packs the bean into the intent. onCreate then runs initViews, initData and initListeners
 * in that order, because the data step writes to views found first and the listeners need the
 * pager the data step fills. currentIndex is the shared state: it is set from the bean, updated on
 * every page change, and read by the link and share actions.
 */
package im.weshine.stickers.ui.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSBigImage;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.share.ShareHelper;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.adapter.ImagePagerAdapter;
import im.weshine.stickers.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片详情页面
 */
public class BigImageActivity extends BaseActivity implements View.OnClickListener {
    private TextView wechatText, detailText;
    private TextView qqText, storeText;
    private TextView positionText;
    private ViewPager viewPager;

    private ArrayList<String> imageUrls;
    private ImagePagerAdapter adapter;
    private JSBigImage imageData;
    private int currentIndex = 0;

    /**
     * Stores the bean as a Serializable extra under the "images" key, the key initData reads it
     * back from.
     */
    public static void start(Context context, JSBigImage imagesBean) {
        Intent intent = new Intent(context, BigImageActivity.class);
        intent.putExtra("images", imagesBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is requested before super.onCreate so it applies to this activity's
        // opening; finish() sets the matching exit animation.
        overridePendingTransition(R.anim.scale_in, 0);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_big_image);

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        qqText = findViewById(R.id.text_qq);
        wechatText = findViewById(R.id.text_wechat);
        storeText = findViewById(R.id.text_store);
        detailText = findViewById(R.id.text_detail);
        positionText = findViewById(R.id.text_position);
        viewPager = findViewById(R.id.view_pager);
    }

    private void initData() {
        // imageUrls is first read as a string list under the same key. When the bean is present,
        // the list is rebuilt from it with one URL per image, in list order.
        imageUrls = getIntent().getStringArrayListExtra("images");
        imageData = (JSBigImage) getIntent().getSerializableExtra("images");
        if (imageData != null) {
            currentIndex = imageData.index;
            // The counter is one-based: an index of 2 in a list of 5 displays "3/5".
            positionText.setText((currentIndex + 1) + "/" + imageData.list.size());
            imageUrls = new ArrayList<>();
            for (JSBigImage.Image image : imageData.list) {
                imageUrls.add(image.url);
            }
        }

        adapter = new ImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);
        // Index 0 is already the pager's first page, so only a positive index inside the adapter's
        // count moves the pager. Any other value leaves it on the first page.
        if (currentIndex > 0 && currentIndex < adapter.getCount()) {
            viewPager.setCurrentItem(currentIndex);
        }
    }

    private void initListeners() {
        wechatText.setOnClickListener(this);
        detailText.setOnClickListener(this);
        qqText.setOnClickListener(this);
        storeText.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex in step with the visible page, so the detail and share
                // actions use the image being viewed.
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
        // Page tracking is paired: onPageStart here and onPageEnd in onPause both use
        // "image_preview".
        MobclickAgent.onPageStart("image_preview");
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("image_preview");
        super.onPause();
    }

    @Override
    public void finish() {
        // The transition is set after super.finish, so the scale-out replaces the default closing
        // animation.
        super.finish();
        overridePendingTransition(0, R.anim.scale_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.text_detail:
                // Opens the link only when the bean, its list, the entry at currentIndex and that
                // entry's link all exist. The link is prefixed with the API base URL before being
                // opened in the web view.
                if (imageData != null && imageData.list != null) {
                    if (currentIndex >= 0 && currentIndex < imageData.list.size()) {
                        if (imageData.list.get(currentIndex) != null) {
                            if (!StringUtils.isNullOrEmpty(imageData.list.get(currentIndex).link)) {
                                WebViewActivity.start(this, ApiConfig.getBaseUrl() + imageData.list.get(currentIndex).link);
                            }
                        }
                    }

                }
                break;
            case R.id.text_store:
                // Each button hands a platform name through to ShareHelper; the store button uses
                // the same share path with "DownloadImage".
                share("DownloadImage");
                break;
            case R.id.text_wechat:
                share("WeChatSession");
                break;
            case R.id.text_qq:
                share("QQ");
                break;
        }
    }

    private void share(String platform) {
        // Does nothing when there are no URLs or currentIndex is past the end; otherwise it shares
        // the current image's URL as an image.
        if (imageUrls != null && currentIndex < imageUrls.size()) {
            ShareContent shareContent = new ShareContent();
            shareContent.type = "image";
            shareContent.image = imageUrls.get(currentIndex);
            shareContent.platform = platform;

            // Logs a "share_pre" analytics event with the platform and content type before handing
            // the content to ShareHelper.
            HashMap<String, String> map = new HashMap<>();
            map.put("shareMethodType", shareContent.platform);
            map.put("shareContentType", shareContent.type);
            MobclickAgent.onEvent(this, "share_pre", map);

            ShareHelper.share(this, shareContent);
        }
    }
}
