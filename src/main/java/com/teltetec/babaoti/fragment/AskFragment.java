/*
 * Shows the fixed screen_ask_text string in the shared fragment_text_layout; it reads no arguments
 * and keeps no state.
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
 * 常见问题: 静态说明文字 (MoreSubActivity TYPE_ASK)。
 */
public class AskFragment extends Fragment {

    public static AskFragment newInstance() {
        AskFragment fragment = new AskFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container.
        View view = inflater.inflate(R.layout.fragment_text_layout, container, false);
        ((TextView) view.findViewById(R.id.tv_text)).setText(R.string.screen_ask_text);
        return view;
    }
}
