/*
 * Lists three saved-question lists and opens the tapped one in DoExerciseActivity. The "type"
 * extra is computed from the tap position, and the tapped label becomes the toolbar title.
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
import com.teltetec.babaoti.activities.DoExerciseActivity;

/**
 * 题库第二页: 错题、做过的题、收藏的题, 分别以 DoExerciseMainFragment 的 TYPE_ERROR、TYPE_DONE、
 * TYPE_COLLECTION 打开 DoExerciseActivity。
 */
public class QBCenterFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Position + TYPE_ERROR gives the list type: 2, 3 and 4 in this order.
     */
    private static final String[] ITEMS = {"我的错题", "做过的题", "收藏的题"};

    public static QBCenterFragment newInstance(String title) {
        QBCenterFragment fragment = new QBCenterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ITEMS));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No "catalogId" extra is put, so DoExerciseActivity passes 0 for it.
        Intent intent = new Intent(getActivity(), DoExerciseActivity.class);
        // Example: tapping 收藏的题 at position 2 sends TYPE_ERROR + 2, so reordering ITEMS changes
        // which list each label opens.
        intent.putExtra("type", DoExerciseMainFragment.TYPE_ERROR + position);
        // The label becomes both the toolbar title and the fragment's title argument in
        // DoExerciseActivity.
        intent.putExtra("title", ITEMS[position]);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
