/*
 * Runs a three-page intro pager with a row of dots that tracks the current page, and leaves for
 * LoginActivity from the last page. onCreate builds the page views first and then one dot per
 * page, since initPonits sizes its dot array from mPageViews. The inner adapter reuses those same
 * three views and styles each by position and screen orientation. The activity is registered as
 * the page listener and moves the highlighted dot whenever a page is selected. mCurrentIndex is
 * the shared state: the index of the one dot that is enabled.
 */
package com.teltetec.babaoti.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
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

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private List<View> mPageViews;
    private LinearLayout mViewPoints;
    private ImageView[] mPointImageViews;
    /**
     * Index of the page whose dot is enabled; it starts at 0 and changes only through
     * setCurrentDot.
     */
    private int mCurrentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gudie);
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
        // All three pages are inflated from one layout; the adapter tells them apart only by
        // position.
        mPageViews.add(inflater.inflate(R.layout.item_guide_view, null));
        mPageViews.add(inflater.inflate(R.layout.item_guide_view, null));
        mPageViews.add(inflater.inflate(R.layout.item_guide_view, null));
        mAdapter = new ViewPagerAdapter(mPageViews);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    private void initPonits() {
        mViewPoints = (LinearLayout) findViewById(R.id.ll_point_views);
        // One dot per page, so three pages give three dots.
        mPointImageViews = new ImageView[mPageViews.size()];
        for (int i = 0; i < mPageViews.size(); i++) {
            ImageView imgPoint = new ImageView(this);
            // Each dot is a 10dp square with 10dp on its left and right, converted to pixels for
            // this screen's density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dp2px(this, 10), Utility.dp2px(this, 10));
            params.setMargins(Utility.dp2px(this, 10), 0, Utility.dp2px(this, 10), 0);
            imgPoint.setLayoutParams(params);
            imgPoint.setImageResource(R.drawable.sl_guide_points_view);
            mPointImageViews[i] = imgPoint;
            // Every dot starts disabled and only index 0 is enabled after the loop, so the enabled
            // state marks the current page.
            mPointImageViews[i].setEnabled(false);
            mViewPoints.addView(imgPoint);
        }
        mCurrentIndex = 0;
        mPointImageViews[mCurrentIndex].setEnabled(true);
    }

    private void setCurrentDot(int position) {
        // Ignores positions outside 0 to size-1 and a reselect of the current page. Example: going
        // from page 0 to 2 enables dot 2, disables dot 0 and sets mCurrentIndex to 2. Selecting 2
        // again returns at once.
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
        // The guide finishes itself, so going back from the login screen does not return here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private class ViewPagerAdapter extends PagerAdapter {

        private List<View> mPageViews;

        public ViewPagerAdapter(List<View> views) {
            mPageViews = views;
        }

        /**
         * Removes the cached view so it has no parent when instantiateItem adds it back later; a
         * view can be attached to only one parent.
         */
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
            // Portrait uses guide_page_1..3 and any other orientation uses guide_page_21..23.
            // These defaults only matter for positions past 2.
            int pageImgRes = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    R.drawable.guide_page_1 : R.drawable.guide_page_21;
            int pageBackGroundColor = 0xff4fb5e5;
            switch (position) {
                case 0:
                    pageImgRes = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            R.drawable.guide_page_1 : R.drawable.guide_page_21;
                    pageBackGroundColor = 0xff4fb5e5;
                    break;
                case 1:
                    pageImgRes = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            R.drawable.guide_page_2 : R.drawable.guide_page_22;
                    pageBackGroundColor = 0xff46c188;
                    break;
                case 2:
                    pageImgRes = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            R.drawable.guide_page_3 : R.drawable.guide_page_23;
                    pageBackGroundColor = 0xfff1cd36;
                    break;
            }
            img.setImageResource(pageImgRes);
            contentView.setBackgroundColor(pageBackGroundColor);
            // Only the last page (index 2 of three) shows the enter button and wires it to goHome.
            if (position == mPageViews.size() - 1) {
                TextView btnEnter = (TextView) contentView.findViewById(R.id.btn_enter);
                btnEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goHome();
                    }
                });
                btnEnter.setVisibility(View.VISIBLE);
            }

            ((ViewPager) container).addView(contentView, 0);
            // The page view itself is the key object, which isViewFromObject checks by identity.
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
            // Returning null saves no pager state.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

}
