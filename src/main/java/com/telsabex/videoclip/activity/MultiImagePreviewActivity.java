/*
 * Previews a list of selected image paths in a swipeable pager and lets the user delete images
 * before returning the rest to the caller. onCreate reads the paths from the intent, builds the
 * pager adapter over them and wires the confirm and delete buttons. Page changes and deletions
 * both post message 1 to mHandler, which refreshes the position label or, once the list is empty,
 * ends the activity. finishActivity puts the current list in the result whether the user confirms
 * or deletes every image.
 */
package com.telsabex.videoclip.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.ui.view.ShowPicturePager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MultiImagePreviewActivity extends Activity {

    TextView tvImageNum;
    Button  btnConfirm, mDeleteButton;

    /**
     * 当前显示图片的下标
     */
    private int currentIndex;

    /**
     * viewpager内的图片
     */
    public ArrayList<String> bmpStr = new ArrayList<String>();

    private ShowPicturePager pager;

    private ShowPicturePager.ViewPagerAdapter adapter;

    /**
     * MobclickAgent calls are paired in onResume and onPause so the analytics library can track
     * time spent on this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * handler类，用于管理各种消息
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Each message 1 reads bmpStr's size afresh, so the label stays right after a deletion as
        // well as a page change.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 修改图片总数
                    int total = bmpStr.size();
                    if (total == 0) {
                        finishActivity();  //finish时候返回已选择图片
                    } else {
                        // With currentIndex 0 and 3 images this shows "1/3".
                        tvImageNum.setText((currentIndex + 1) + "/" + total);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    class ViewPageChangeListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            MultiImagePreviewActivity.this.currentIndex = index;
            // The label is refreshed through the handler, using the currentIndex just stored.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The list goes under "Left_Select" inside an extra named "All", the names the caller must
     * read back; RESULT_OK is set on both the confirm and the empty-list path.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("Left_Select", bmpStr);
        intent.putExtra("All", mBundle);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private ViewPageChangeListener pageChangeListener = new ViewPageChangeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
        btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            Bundle mBundle = intent.getBundleExtra("All_Select");
            if (mBundle != null) {
                // Without this bundle bmpStr stays the empty list it started as, so the first
                // refresh at the end of onCreate finds size 0 and closes the activity at once.
                bmpStr = mBundle.getStringArrayList("AllSelected");
            }
        }
        //删除
        mDeleteButton = (Button) findViewById(R.id.photo_bt_del);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // currentIndex is the selected page index, kept in step by onPageSelected.
                bmpStr.remove(currentIndex);
                // The pager's child views are dropped and the adapter notified of the shortened
                // list before the label is refreshed.
                pager.removeAllViews();
                adapter.notifyDataSetChanged();
                mHandler.sendEmptyMessage(1);
            }
        });

        pager = (ShowPicturePager) findViewById(R.id.viewpager);
        pager.setOnPageChangeListener(pageChangeListener);

        // Built after bmpStr is read from the intent, so the adapter is given the passed-in list
        // rather than the initial empty one.
        adapter = pager.new ViewPagerAdapter(this, bmpStr);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        currentIndex = 0;

        // currentIndex is set by hand to match setCurrentItem(0), and this first message shows the
        // label before any page change.
        mHandler.sendEmptyMessage(1);
    }
}
