/*
 * Wallet screen: a container layout titled 我的财富 holding a PayFragment, with no extras read.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.PayFragment;

/**
 * 我的财富: 充值界面, 承载 PayFragment。
 */
public class PayActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerContent("我的财富");
        // PayFragment.newInstance takes no arguments, so the screen needs nothing from its intent.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, PayFragment.newInstance()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
