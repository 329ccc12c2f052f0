/*
 * Shows a tabbed pager of question lists under a label that opens a grade and subject filter
 * dialog. The chosen grade and subject ids live in gradeID and subjectID, are read from Hawk under
 * "qa_filter_grade" and "qa_filter_subject" when the view is built, and are written back only on
 * submit. Each time the dialog opens, both option lists are rebuilt from QuestionAnswerHelper: the
 * list returned for 0 fills the grade grid, and the list for the current grade id fills the
 * subject grid. A leading entry with id -1 is inserted into each list and selection flags are
 * synced to the ids. Picking a grade clears the subject and reloads the subject grid; submitting
 * stores both ids, refreshes the label and notifies the pager adapter.
 */
package com.teltetec.babaoti.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.adapter.QAFilterAdapter;
import com.teltetec.babaoti.adapter.SlidingFragmentAdapter;
import com.teltetec.babaoti.beans.QACatalogItem;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;

import java.util.List;

public class QAMainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "QACenterMainFragment";


    /**
     * Loaded from a string-array resource; its length gives the number of tabs the
     * SlidingFragmentAdapter builds.
     */
    private String[] titles = null;
    private SlidingFragmentAdapter adapter;

    private TabLayout tabLayout;
    private ViewPager pager;
    private TextView departTV;
    private android.app.AlertDialog dialog;
    Button close_btn, submit_btn;
    private GridView gradeGridView, subjectGridView;
    private QAFilterAdapter gradeAdapter, subjectAdapter;
    private List<QACatalogItem> gradeList, subjectList;
    /**
     * Appended after the grade and subject names, so the label always ends with this marker.
     */
    private String dropDownIcon = "{md-arrow-drop-down}";
    /**
     * Filled by showName; when no list item matches the current id, the name keeps its previous
     * value, which starts out empty.
     */
    private String gradename = "";
    private String subjectname = "";

    /**
     * -1 selects the leading catch-all entry that addFirst inserts. Grid taps change these fields,
     * but only submit stores them in Hawk.
     */
    private int gradeID = -1;
    private int subjectID = -1;
    private QuestionAnswerHelper mHelper;


    public static QAMainFragment newInstance(String param) {
        QAMainFragment fragment = new QAMainFragment();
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_slidingtab_layout, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        titles = getActivity().getResources().getStringArray(R.array.tabs_qa_titles);
        adapter = new SlidingFragmentAdapter(getChildFragmentManager(), titles, Utility.TAB_TYPE.QA);
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not tear down their fragments.
        pager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // Runs before any QuestionAnswerHelper is built below.
        QuestionAnswerHelper.init(getActivity());
        // Only has an effect when the host is a MainActivity.
        setSearchItemVisible(false);
        // Hawk returns -1 when nothing has been stored yet, so the first run starts on the
        // catch-all entries.
        gradeID = Hawk.get("qa_filter_grade", -1);
        subjectID = Hawk.get("qa_filter_subject", -1);
        mHelper = new QuestionAnswerHelper();
        gradeList = mHelper.getSubList(0);
        subjectList = mHelper.getSubList(gradeID);
        // addFirst marks the new entry selected, then addOrChangeSelect resets every flag from the
        // stored id. With a stored grade id of -1, only the inserted entry stays selected; an id
        // missing from the list leaves nothing selected.
        addFirst(gradeList);
        addFirst(subjectList);
        addOrChangeSelect(gradeList, gradeID);
        addOrChangeSelect(subjectList, subjectID);
        departTV = (TextView) rootView.findViewById(R.id.depart_tv);
        departTV.setOnClickListener(this);
        showName();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only positions 0, 1 and 2 keep the filter label clickable; scrolling on any
                // later page detaches its click listener.
                if ((position == 0) || (position == 1) || (position == 2)) {
                    showSeach();
                } else {
                    closeSeach();
                }
            }

            @Override
            public void onPageSelected(int position) {
                ALog.d(TAG, "position" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }

    /**
     * Always inserts at index 0, so grid position 0 maps to id -1 and every helper item moves down
     * by one.
     */
    private void addFirst(List<QACatalogItem> list) {
        QACatalogItem first = new QACatalogItem();
        first.setCatalog_name("全部");
        first.setId(-1);
        first.setPid(-1);
        first.setIsSelect(true);
        list.add(0, first);
    }

    /**
     * Compares ids only, so any items that share the chosen id are all selected and every other
     * item is cleared.
     */
    private void addOrChangeSelect(List<QACatalogItem> list, int seltctId) {
        for (QACatalogItem item : list) {
            if (item.getId() == seltctId) {
                item.setIsSelect(true);
            } else {
                item.setIsSelect(false);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Skips silently when the fragment is hosted by any other activity type.
     */
    private void setSearchItemVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setSearchItemVisible(visible);
        }
    }

    void showSeach() {
        departTV.setOnClickListener(this);
    }

    void closeSeach() {
        departTV.setOnClickListener(null);
    }

    /**
     * Shared by the label, the dialog's close button and its submit button; ids are told apart by
     * view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                dialog.dismiss();
                break;
            case R.id.depart_tv:
                // Rebuilt on every open, so the dialog always shows fresh lists, with selection
                // taken from the current in-memory ids.
                mHelper = new QuestionAnswerHelper();
                gradeList = mHelper.getSubList(0);
                subjectList = mHelper.getSubList(gradeID);
                addFirst(gradeList);
                addFirst(subjectList);
                addOrChangeSelect(gradeList, gradeID);
                addOrChangeSelect(subjectList, subjectID);
                if (gradeList != null && subjectList != null) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_qa_filter_layout2, null);
                    gradeGridView = (GridView) view.findViewById(R.id.gv_grade);
                    gradeAdapter = new QAFilterAdapter(getActivity(), gradeList);
                    gradeGridView.setAdapter(gradeAdapter);
                    gradeGridView.setOnItemClickListener(this);
                    subjectGridView = (GridView) view.findViewById(R.id.gv_subject);
                    subjectAdapter = new QAFilterAdapter(getActivity(), subjectList);
                    subjectGridView.setAdapter(subjectAdapter);
                    subjectGridView.setOnItemClickListener(this);


                    submit_btn = (Button) view.findViewById(R.id.submit_btn);
                    submit_btn.setOnClickListener(this);
                    close_btn = (Button) view.findViewById(R.id.close_btn);
                    close_btn.setOnClickListener(this);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // With cancel off, back and outside touches do nothing; only the close or
                    // submit buttons dismiss the dialog.
                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();
                    // Called after show(), so the view replaces the content AlertDialog sets up
                    // when it is first shown.
                    dialog.setContentView(view);
                }
                break;
            // Persists both ids under the keys that QARewardFragment.getCatalogId reads, then
            // updates the label before closing.
            case R.id.submit_btn:
                Hawk.put("qa_filter_grade", gradeID);
                Hawk.put("qa_filter_subject", subjectID);
                showName();
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the first item in each list whose id equals the current id. For example, with
     * gradeID -1 the grade part becomes the name of the inserted entry.
     */
    private void showName() {
        if (gradeList != null && subjectList != null) {
            if (gradeList.size() > 0) {
                for (QACatalogItem item : gradeList) {
                    if (item.getId() == gradeID) {
                        gradename = item.getCatalog_name();
                        break;
                    }
                }
            }
            if (subjectList.size() > 0) {
                for (QACatalogItem item : subjectList) {
                    if (item.getId() == subjectID) {
                        subjectname = item.getCatalog_name();
                        break;
                    }
                }
            }


        }

        // Names are joined with no separator, grade first, then subject, then the marker.
        departTV.setText(gradename + subjectname + dropDownIcon);
    }

    /**
     * Both grids share this listener; the parent's view id decides which list the position
     * indexes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.gv_grade) {
            onGradeSelect(position);

        } else if (parent.getId() == R.id.gv_subject) {
            onSubjectSelect(position);
        }
    }

    /**
     * Position indexes subjectList directly, because that list backs subjectAdapter; position 0
     * yields id -1.
     */
    private void onSubjectSelect(int position) {
        int selectId = subjectList.get(position).getId();
        subjectID = selectId;
        addOrChangeSelect(subjectList, selectId);
        subjectAdapter.notifyDataSetChanged();
    }

    /**
     * Choosing a grade drops the subject back to -1, because the subject list is replaced by the
     * one the helper returns for the new grade id.
     */
    private void onGradeSelect(int position) {
        int selectId = gradeList.get(position).getId();
        gradeID = selectId;
        subjectID = -1;
        addOrChangeSelect(gradeList, selectId);
        subjectList = mHelper.getSubList(selectId);
        // Flags are cleared before addFirst, so only the inserted entry is selected, matching
        // subjectID -1.
        cleanSelected(subjectList);
        addFirst(subjectList);
        // The adapter receives the new list object; without setData it would keep showing the old
        // grade's subjects.
        subjectAdapter.setData(subjectList);
        subjectAdapter.notifyDataSetChanged();
        gradeAdapter.notifyDataSetChanged();
    }

    /**
     * Mutates the items in place, so any other holder of these objects sees the cleared flags.
     */
    private void cleanSelected(List<QACatalogItem> list) {
        for (QACatalogItem item : list) {
            item.setIsSelect(false);
        }
    }
}
