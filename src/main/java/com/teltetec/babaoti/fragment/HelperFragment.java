/*
 * Shows one help page whose image comes from the "image" argument, or helper1 when that key is
 * missing.
 */
package com.teltetec.babaoti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltetec.babaoti.R;

public class HelperFragment extends Fragment {


    boolean visible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_helper_layout, container, false);
        initUI(rootView);
        return rootView;
    }

    private void initUI(View root) {
        root.findViewById(R.id.textView1);
        root.findViewById(R.id.textView2);
        ImageView iv = (ImageView) root.findViewById(R.id.imageView1);
        // The fragment must be given an arguments bundle; the default applies only when the bundle
        // lacks the key.
        int res = getArguments().getInt("image", R.drawable.helper1);
        iv.setImageResource(res);

    }
}
