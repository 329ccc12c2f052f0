/*
 * Opens the exercise screen: the "title" extra becomes the toolbar title and is also passed to
 * DoExerciseMainFragment, together with the int extras "type" and "catalogId", each 0 when absent.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.DoExerciseMainFragment;

/**
 * 做题界面: 承载 DoExerciseMainFragment, extra "type"、"catalogId"、"title" 原样传入。
 */
public class DoExerciseActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setContainerContent(title);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, DoExerciseMainFragment.newInstance(getIntent().getIntExtra("type", 0),
                        getIntent().getIntExtra("catalogId", 0), title)).commit();
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition has to follow the finish done by super.onBackPressed, so that
        // it replaces the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
