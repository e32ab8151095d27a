/*
 * Shows a feedback form made of name, phone, email and feedback fields, a list and a submit
 * button, and reports this page's visits to the analytics agent. onCreate inflates the layout,
 * then finds the views, runs initData and binds the listeners, in that order. The feedback field
 * gets a touch listener that lets it scroll its own text while it sits inside a scrolling parent.
 */
package im.weshine.stickers.ui.activity.setting;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.custom.listView.RecyclerViewInScroll;

/**
 * 用户反馈界面
 *
 */
public class FeedbackActivity extends BaseActivity implements OnClickListener {

    private TextView submitButton;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText feedbackEdit;

    private RecyclerViewInScroll recyclerView;

    /**
     * findViews must run before bindListeners, because bindListeners calls methods on the fields
     * that findViews fills and would throw a NullPointerException on null views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViews();
        initData();
        bindListeners();
    }

    private void findViews() {
        nameEdit = findViewById(R.id.edit_name);
        phoneEdit = findViewById(R.id.edit_phone);
        emailEdit = findViewById(R.id.edit_email);
        feedbackEdit = findViewById(R.id.edit_feedback);

        recyclerView = findViewById(R.id.recycle_view);

        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * The page name must match the one passed to onPageStart in onResume, so the analytics agent
     * can pair the two calls into one visit.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("feedback");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("feedback");
        super.onResume();
    }

    private void initData() {

    }

    private void bindListeners() {

        submitButton.setOnClickListener(this);

        // While the field can scroll, every event asks the parent not to intercept touches, so a
        // vertical drag scrolls the text instead of the page. On ACTION_UP the parent gets
        // interception back for the next gesture.
        feedbackEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.edit_feedback) {
                    if (isTextScrollable(feedbackEdit)) {
                        // 内容可滚动时，禁止父View拦截触摸事件
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                // 手指抬起后父view去获取到touch事件
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still handles it
                // itself: it scrolls, places the cursor and opens the keyboard.
                return false;
            }
        });

    }

    /**
     * Uses the text layout height as the scroll range and the view height minus the compound
     * paddings as the visible extent. Example: a layout of 600, a height of 300 and paddings of 20
     * each give an extent of 260 and a difference of 340, so scrollY 0 returns true. Short text
     * gives a negative difference, and scrollY 0 then returns false.
     */
    private boolean isTextScrollable(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight();
        int scrollExtent = editText.getHeight()
                - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0) {
            return false;
        }

        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;

        }
    }

}
