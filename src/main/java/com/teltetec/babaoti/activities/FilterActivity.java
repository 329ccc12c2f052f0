/*
 * Wraps FilterMain2Fragment in a screen whose title bar has a back button on the left and a "完成"
 * (done) button on the right. The "type" int extra is passed to the fragment's factory. Both
 * buttons close the screen with a slide-out animation. The right one first calls the fragment
 * class's static dosave so the choices are stored before leaving.
 */
package com.teltetec.babaoti.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.FilterMain2Fragment;

//选择页面基本框架
public class FilterActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static final String TAG = "FilterActivity";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_newcontainer);

        TextView top_title = (TextView) findViewById(R.id.text_top_title);
        top_title.setText(getString(R.string.title_filter_activity));
        LinearLayout layout_left = (LinearLayout) findViewById(R.id.layout_left);//左按钮区域
        layout_left.setVisibility(View.VISIBLE);
        layout_left.setOnClickListener(this);//响应按钮事件

        LinearLayout layout_right = (LinearLayout) findViewById(R.id.layout_right);//右按钮区域
        layout_right.setVisibility(View.VISIBLE);
        TextView right_text = (TextView) findViewById(R.id.right_text);
        right_text.setText("完成");
        layout_right.setOnClickListener(this);

        // Defaults to 1 when the caller sets no "type" extra.
        int type = getIntent().getIntExtra("type", 1);

        FragmentManager fm = getFragmentManager();

        Fragment fragment = FilterMain2Fragment.newInstance(type);
        // commitAllowingStateLoss commits even after state has been saved, at the cost of the
        // transaction being lost if the activity is restored. A restored activity keeps its fragment.
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_left:
                finish();
                // overridePendingTransition takes effect right after finish, replacing the default
                // exit animation with a slide to the right.
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
                break;
            case R.id.layout_right:
                // dosave is static, so it runs on the fragment class rather than on the instance
                // held by the fragment manager. It is called before finish so the selection is
                // stored as the screen closes.
                FilterMain2Fragment.dosave();
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
                break;
        }
    }

}
