/*
 * Shows the fixed screen_cooperation_text string in the shared fragment_text_layout, with no
 * arguments and no state.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.babaoti.R;

/**
 * 商务合作: 静态联系说明 (MoreSubActivity TYPE_COOPERATION)。
 */
public class CooperationFragment extends Fragment {

    public static CooperationFragment newInstance() {
        CooperationFragment fragment = new CooperationFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_layout, container, false);
        ((TextView) view.findViewById(R.id.tv_text)).setText(R.string.screen_cooperation_text);
        return view;
    }
}
