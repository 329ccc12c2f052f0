/*
 * Shows the home screen's five tiles and turns each tap into an activity launch. onCreateView
 * inflates the layout and hands it to init, which makes this fragment the click listener of every
 * tile. onClick then picks the target from the tapped view's id. The first three tiles all open
 * TwoHomeActivity and differ only in the "flg" extra, which that activity reads to choose its
 * content. The other two open MoreSubActivity and PayActivity with a "type" string extra.
 */
package com.teltetec.babaoti.aa;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.PayActivity;

@SuppressLint("NewApi")
public class HomeFragment extends Fragment implements View.OnClickListener {


    private int mActionType = 0;


    public HomeFragment() {

    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater lf = LayoutInflater.from(getActivity());
        // Inflating with a null parent means the root's layout params from the XML are not matched
        // against the container; the fragment framework attaches the returned view itself.
        View view = lf.inflate(R.layout.fragment_home, null);
        // The fragment is retained across configuration changes, so the instance and its fields
        // survive a rotation while the view is rebuilt through onCreateView.
        setRetainInstance(true);

        init(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void init(View v) {
        v.findViewById(R.id.layout_knowledge).setOnClickListener(this);
        v.findViewById(R.id.layout_knowquestions).setOnClickListener(this);
        v.findViewById(R.id.layout_lineanswer).setOnClickListener(this);
        v.findViewById(R.id.layout_shoppingmall).setOnClickListener(this);
        v.findViewById(R.id.layout_redbags).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        Intent in = new Intent();
        Bundle bd = new Bundle();

        switch (v.getId()) {
            case R.id.layout_knowledge:
                bd.putInt("flg", 1);
                in.putExtras(bd);
                in.setClass(getActivity(), TwoHomeActivity.class);
                startActivity(in);
                break;

            case R.id.layout_knowquestions:
                bd.putInt("flg", 2);
                in.putExtras(bd);
                in.setClass(getActivity(), TwoHomeActivity.class);
                startActivity(in);
                break;

            case R.id.layout_lineanswer:
                bd.putInt("flg", 3);
                in.putExtras(bd);
                in.setClass(getActivity(), TwoHomeActivity.class);
                startActivity(in);
                break;

            case R.id.layout_shoppingmall://商城
                in = new Intent(getActivity(), MoreSubActivity.class);
                in.putExtra("type", "商城");
                startActivity(in);
                break;

            case R.id.layout_redbags://红包
                in = new Intent(getActivity(), PayActivity.class);
                in.putExtra("type", "商城");
                startActivity(in);
                break;
            default:
                break;
        }


    }
}
