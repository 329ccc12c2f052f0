/*
 * Hosts AddQuestionFragment for either asking or answering a question: the int extra "type" picks
 * the toolbar title, and it goes to the fragment together with the "qaid" extra, which is 0 when
 * absent.
 */
package com.teltetec.babaoti.activities;

import android.os.Bundle;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.AddQuestionFragment;

/**
 * 提问 (type 1) 或回答 (type 2, extra "qaid") 界面, 承载 AddQuestionFragment。
 */
public class AddQuestionActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" extra falls back to asking, so only TYPE_ANSWER_QUESTION gets the 回答
        // title.
        int type = getIntent().getIntExtra("type", AddQuestionFragment.TYPE_ADD_QUESTION);
        setContainerContent(type == AddQuestionFragment.TYPE_ANSWER_QUESTION ? "回答" : "提问");
        getSupportFragmentManager().beginTransaction().add(R.id.container,
                AddQuestionFragment.newInstance(type, getIntent().getIntExtra("qaid", 0))).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
