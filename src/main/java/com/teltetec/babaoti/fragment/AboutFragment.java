/*
 * Shows a single text view filled from the screen_about_text format string, with the app name and
 * the installed version name as its two arguments.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.util.Utility;

/**
 * 关于: 应用名称与版本号 (MoreSubActivity TYPE_ABOUT)。
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses fragment_text_layout; attachToRoot is false because the fragment manager adds the
        // returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_text_layout, container, false);
        ((TextView) view.findViewById(R.id.tv_text)).setText(getString(R.string.screen_about_text,
                getString(R.string.app_name), Utility.getVersionName(getActivity())));
        return view;
    }
}
