/*
 * Password-change screen: setContainerContent sets the 修改密码 title and the up button, then
 * ModifyPasswordFragment is added to R.id.container.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.ModifyPasswordFragment;

/**
 * 修改密码界面, 承载 ModifyPasswordFragment。
 */
public class ModifyPasswordActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerContent("修改密码");
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, ModifyPasswordFragment.newInstance()).commit();
    }

    @Override
    public void onBackPressed() {
        // Slides the closing screen out to the right, matching the exit of the toolbar's up
        // button.
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
