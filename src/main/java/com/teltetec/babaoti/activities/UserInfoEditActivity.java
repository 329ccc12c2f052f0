/*
 * Hosts the personal-info edit screen under a custom title bar: the left area closes the activity
 * with a slide-out, and the right area, made visible here, calls onFragmentChange on the
 * UserInfoEditFragment in the container. The fragment reference is fixed when onCreate runs,
 * either a new instance or the restored one, and the click listener keeps using it.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.UserInfoEditFragment;

/**
 * 修改个人信息
 *
 */
public class UserInfoEditActivity extends BaseActionBarActivity {

    private static String TAG = UserInfoEditActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_newcontainer);
        TextView nav_main_title = (TextView) findViewById(R.id.text_top_title);
        nav_main_title.setText(R.string.personaldata);
        FragmentManager fm = getSupportFragmentManager();
        // A restored activity keeps the fragment that was restored, and the right button saves it.
        final UserInfoEditFragment fragment = savedInstanceState == null ? UserInfoEditFragment.newInstance()
                : (UserInfoEditFragment) fm.findFragmentById(R.id.container);
        // Added only when newly created; on restore the fragment found above is already in the
        // container.
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.container, fragment).commit();

        LinearLayout layout_left=(LinearLayout)findViewById(R.id.layout_left);
        layout_left.setVisibility(View.VISIBLE);
        layout_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
            }
        });

        //图标显示右上角
        LinearLayout layout_right=(LinearLayout)findViewById(R.id.layout_right);
        layout_right.setVisibility(View.VISIBLE);
        layout_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the fragment chosen in onCreate; the activity itself stays open after
                // this click.
                fragment.onFragmentChange();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }


}
