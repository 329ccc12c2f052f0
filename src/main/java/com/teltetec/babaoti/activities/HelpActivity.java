/*
 * Shows three help pages in a pager with a dot row for the current page, ending with a button
 * whose label and action depend on the "type" extra. With TYPE_FIRST the button reads "立即进入"
 * (enter now) and opens MainActivity. Any other value, including the default 0 when no extra is
 * given, labels it "返回" (back), and the button only finishes this screen. Page views are built
 * before dots because the dot count comes from mPageViews. onPageSelected keeps mCurrentIndex
 * pointing at the single enabled dot.
 */
package com.teltetec.babaoti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {


    /**
     * TYPE_FIRST opens MainActivity on exit. TYPE_UN_FIRST, like any value other than 1, just
     * returns to the caller.
     */
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_UN_FIRST = 2;

    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private List<View> mPageViews;
    private LinearLayout mViewPoints;
    private ImageView[] mPointImageViews;
    private int mCurrentIndex;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Set before the pager is populated, because the adapter reads it when labelling the last
        // page's button.
        type = getIntent().getIntExtra("type", 0);

        initViews();
        initPonits();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gudie, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        mPageViews = new ArrayList<View>();
        mPageViews.add(inflater.inflate(R.layout.item_help_view, null));
        mPageViews.add(inflater.inflate(R.layout.item_help_view, null));
        mPageViews.add(inflater.inflate(R.layout.item_help_view, null));
        mAdapter = new ViewPagerAdapter(mPageViews);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    private void initPonits() {
        mViewPoints = (LinearLayout) findViewById(R.id.ll_point_views);
        // One dot per page; all are disabled except index 0 once the loop ends.
        mPointImageViews = new ImageView[mPageViews.size()];
        for (int i = 0; i < mPageViews.size(); i++) {
            ImageView imgPoint = new ImageView(this);
            // Dots are 10dp squares with 10dp side margins, converted to pixels for the screen
            // density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dp2px(this, 10), Utility.dp2px(this, 10));
            params.setMargins(Utility.dp2px(this, 10), 0, Utility.dp2px(this, 10), 0);
            imgPoint.setLayoutParams(params);
            imgPoint.setImageResource(R.drawable.sl_guide_points_view);
            mPointImageViews[i] = imgPoint;
            mPointImageViews[i].setEnabled(false);
            mViewPoints.addView(imgPoint);
        }
        mCurrentIndex = 0;
        mPointImageViews[mCurrentIndex].setEnabled(true);
    }

    private void setCurrentDot(int position) {
        // Out-of-range positions and reselecting the current page are ignored. Example: moving
        // from page 1 to page 0 enables dot 0, disables dot 1 and sets mCurrentIndex to 0.
        if (position < 0 || position > mPageViews.size() - 1 || mCurrentIndex == position) {
            return;
        }
        mPointImageViews[position].setEnabled(true);
        mPointImageViews[mCurrentIndex].setEnabled(false);
        mCurrentIndex = position;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        setCurrentDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void goHome() {
        // On the first-run path the push-left transition plays as MainActivity opens, and
        // finishing keeps this screen out of the back stack. Otherwise finishing returns to
        // whichever screen launched help.
        if (type == TYPE_FIRST) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        } else {
            finish();
        }


    }

    private class ViewPagerAdapter extends PagerAdapter {

        private List<View> mPageViews;

        public ViewPagerAdapter(List<View> views) {
            mPageViews = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPageViews.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mPageViews == null ? 0 : mPageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View contentView = mPageViews.get(position);
            ImageView img = (ImageView) contentView.findViewById(R.id.page_img);
            // Positions 0 to 2 pick help1 to help3, and help1 is also the fallback for any other
            // position.
            int pageImgRes = R.drawable.help1;

            switch (position) {
                case 0:
                    pageImgRes = R.drawable.help1;
                    break;
                case 1:
                    pageImgRes = R.drawable.help2;
                    break;
                case 2:
                    pageImgRes = R.drawable.help3;
                    break;
            }
            img.setImageResource(pageImgRes);
            // Only the last page carries the exit button, and its text is set each time that page
            // is instantiated.
            if (position == mPageViews.size() - 1) {
                TextView btnEnter = (TextView) contentView.findViewById(R.id.btn_enter);
                if (type == TYPE_FIRST)
                    btnEnter.setText("立即进入");
                else
                    btnEnter.setText("返回");

                btnEnter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        goHome();
                    }
                });
                btnEnter.setVisibility(View.VISIBLE);
            }

            ((ViewPager) container).addView(contentView, 0);
            // The view itself is returned as the page key, and isViewFromObject matches it by
            // identity.
            return mPageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }
}
