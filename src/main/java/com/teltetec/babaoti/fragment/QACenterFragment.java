/*
 * Builds the Q&A centre menu as a ListView of four fixed labels. The first entry opens
 * AddQuestionActivity in ask mode. The rest open MoreSubActivity with their label as the "type"
 * extra, so each label in ITEMS is also the key that the sub screen receives.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.AddQuestionActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;

/**
 * 问答第四页: 我要提问 (AddQuestionActivity type 1), 以及我的提问、回答、收藏
 * (MoreSubActivity 中的 QARewardFragment type 4, 5, 6)。
 */
public class QACenterFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Position 0 must stay the ask entry, because onItemClick tests the index and not the label.
     */
    private static final String[] ITEMS = {"我要提问", MoreSubActivity.TYPE_MY_QUESTION,
            MoreSubActivity.TYPE_MY_ANSWERED, MoreSubActivity.TYPE_MY_COLLECTION};

    public static QACenterFragment newInstance(String title) {
        QACenterFragment fragment = new QACenterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView itself is the fragment's root view, so no layout file is inflated.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ITEMS));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        if (position == 0) {
            intent = new Intent(getActivity(), AddQuestionActivity.class);
            // Sends the ask type explicitly, although AddQuestionActivity also falls back to it
            // when the extra is missing.
            intent.putExtra("type", AddQuestionFragment.TYPE_ADD_QUESTION);
        } else {
            intent = new Intent(getActivity(), MoreSubActivity.class);
            intent.putExtra("type", ITEMS[position]);
        }
        startActivity(intent);
        // Called on the hosting activity right after startActivity, so the new screen uses the
        // push animations instead of the default ones.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
