/*
 * Hosts the question filter screen: a toolbar titled from resources, an up arrow and back key that
 * both close with a slide-out to the right, and a QAFilterMainFragment in the container, added
 * only on a fresh start so a restored activity keeps the fragment the framework brings back.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.QAFilterMainFragment;

public class QAFilterActivity extends BaseActionBarActivity{

    private static final String TAG = "FilterActivity";

    private Toolbar toolbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        toolbar = getActionBarToolbar();
        getSupportActionBar().setTitle(getString(R.string.qa_select_type));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = QAFilterMainFragment.newInstance("");
        // newInstance runs even on restore, but its result is added only when there is no saved
        // state.
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }



}
