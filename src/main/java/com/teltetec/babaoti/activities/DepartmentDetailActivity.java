/*
 * Department detail screen: the container layout titled 院系详情 holds a DepartmentDetailFragment
 * built from the string extra "departmentId".
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.DepartmentDetailFragment;

/**
 * 院系详情: 承载 DepartmentDetailFragment, 院系 id 由 extra "departmentId" 传入。
 */
public class DepartmentDetailActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerContent("院系详情");
        // getStringExtra returns null when the extra is absent, and that null is passed to the
        // fragment as is.
        getSupportFragmentManager().beginTransaction().add(R.id.container,
                DepartmentDetailFragment.newInstance(getIntent().getStringExtra("departmentId"))).commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen and then slides it out to the right, the same exit the toolbar's
        // up button uses.
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
