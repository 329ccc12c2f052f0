/*
 * Question detail screen: reads the parcelable QuestionItem from the "questionitem" extra and
 * hands it to QATwitterFragment under the 问题详情 title.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.QuestionItem;
import com.teltetec.babaoti.fragment.QATwitterFragment;

/**
 * 问题详情: 承载 QATwitterFragment, 问题由 extra "questionitem" 传入。
 */
public class QuestionDetailActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerContent("问题详情");
        // getParcelableExtra returns null if the extra is missing, and the fragment then receives
        // that null.
        QuestionItem question = getIntent().getParcelableExtra("questionitem");
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, QATwitterFragment.newInstance(question)).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
