/*
 * Shows a swipeable set of tabbed pages. onCreateView inflates a layout holding a ViewPager and a
 * TabLayout, fills the pager from a SlidingFragmentAdapter built from the tab-title string array
 * and the ATTENTION tab type, and binds the tabs to the pager. Each time the view is built, it
 * also asks a MainActivity host to hide its search item.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.adapter.SlidingFragmentAdapter;
import com.teltetec.babaoti.util.Utility;

/**
 * 关注主页面
 */

public class AttentionMainFragment extends Fragment {

    private static final String TAG = "AttentionMainFragment";
    private ViewPager pager;
    private TabLayout tabLayout;

    private String[] titles = null;

    public AttentionMainFragment() {
        // Required empty public constructor
    }

    /**
     * The param argument is not stored, so getArguments is non-null but empty.
     */
    public static AttentionMainFragment newInstance(String param) {
        AttentionMainFragment fragment = new AttentionMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_slidingtab_layout, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        titles = getActivity().getResources().getStringArray(R.array.tabs_department_attenton_titles);
        // getChildFragmentManager nests the tab pages under this fragment, so they follow its
        // lifecycle instead of the activity's.
        SlidingFragmentAdapter adapter = new SlidingFragmentAdapter(getChildFragmentManager(),
                titles, Utility.TAB_TYPE.ATTENTION);
        pager.setAdapter(adapter);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // setupWithViewPager has to run after setAdapter, because TabLayout builds its tabs from
        // the adapter's page titles when it is attached.
        tabLayout.setupWithViewPager(pager);

        setSearchItemVisible(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only a MainActivity host has the search item, so for any other host this does nothing.
     */
    private void setSearchItemVisible(boolean enable) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setSearchItemVisible(enable);
        }
    }

}
