/*
 * Lets the user choose a grade and a subject for the question-and-answer filter, each from a grid
 * whose first entry is an "all" item with id -1. initData restores the saved ids from Hawk, builds
 * both lists through QuestionAnswerHelper and marks the saved choices, and onCreateView binds the
 * lists to two GridViews. Picking a grade reloads the subject list and resets the subject to
 * "all". The submit button saves both ids to Hawk, sends a local catalog-change broadcast and
 * finishes the activity.
 */
package com.teltetec.babaoti.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.adapter.QAFilterAdapter;
import com.teltetec.babaoti.beans.QACatalogItem;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.orhanobut.hawk.Hawk;

import java.util.List;

/**
 * 问与答 筛选 主页面
 */
public class QAFilterMainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "QAFilterMainFragment";
    private List<QACatalogItem> gradeList;
    private List<QACatalogItem> subjectList;

    private QAFilterAdapter gradeAdapter;
    private QAFilterAdapter subjectAdapter;

    private GridView gradeGridView;
    private GridView subjectGridView;
    private Button submitBtn;

    /**
     * Ids of the current choices. -1 means the "all" entry, matching the id that addFirst gives
     * it.
     */
    private int gradeID = -1;
    private int subjectID = -1;

    private QuestionAnswerHelper mHelper;

    public static QAFilterMainFragment newInstance(String param1) {
        QAFilterMainFragment fragment = new QAFilterMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QAFilterMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk is initialised before initData reads the saved ids.
        Hawk.init(getActivity()).build();
        initData();
    }

    /**
     * 设置数据
     */
    private void initData() {
        // The defaults of -1 select "all" when nothing has been saved yet.
        gradeID = Hawk.get("qa_filter_grade", -1);
        subjectID = Hawk.get("qa_filter_subject", -1);
        mHelper = new QuestionAnswerHelper();
        // 获取年级列表
        gradeList = mHelper.getSubList(0);
        // 获取对应年级的科目列表
        subjectList = mHelper.getSubList(gradeID);
        // 添加“全部”
        addFirst(gradeList);
        addFirst(subjectList);
        // 设置年级默认选中项
        addOrChangeSelect(gradeList, gradeID);
        // 设置科目默认选中项
        addOrChangeSelect(subjectList, subjectID);
    }

    /**
     * 设置选中项
     *
     * @param seltctId 选中ID
     */
    private void addOrChangeSelect(List<QACatalogItem> list, int seltctId) {
        // Selects each item whose id equals seltctId and clears the rest, which overrides the
        // selection addFirst set. For example, with seltctId 3 the item with id 3 is selected and
        // "all" (id -1) is cleared; with an id that is not in the list, no item stays selected.
        for (QACatalogItem item : list) {
            if (item.getId() == seltctId) {
                item.setIsSelect(true);
            } else {
                item.setIsSelect(false);
            }
        }
    }

    /**
     * 添加"全部"
     */
    private void addFirst(List<QACatalogItem> list) {
        // Inserted at index 0, so grid position 0 is the "all" entry in both lists; its pid is
        // also -1.
        QACatalogItem first = new QACatalogItem();
        first.setCatalog_name("全部");
        first.setId(-1);
        first.setPid(-1);
        first.setIsSelect(true);
        list.add(0, first);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qa_filter_layout, container, false);
        submitBtn = (Button) view.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);


        gradeGridView = (GridView) view.findViewById(R.id.gv_grade);
        // The adapters take the lists built in onCreate, so initData has to run before this.
        gradeAdapter = new QAFilterAdapter(getActivity(), gradeList);
        gradeGridView.setAdapter(gradeAdapter);
        gradeGridView.setOnItemClickListener(this);

        subjectGridView = (GridView) view.findViewById(R.id.gv_subject);
        subjectAdapter = new QAFilterAdapter(getActivity(), subjectList);
        subjectGridView.setAdapter(subjectAdapter);
        subjectGridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (R.id.submit_btn == v.getId()) {
            // Saved under the same keys that initData reads, so reopening the filter restores
            // these choices; receivers of the broadcast can read them from Hawk.
            Hawk.put("qa_filter_grade", gradeID);
            Hawk.put("qa_filter_subject", subjectID);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.qa.catelogchange");
            localBroadcastManager.sendBroadcast(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Both grids share this listener, and the parent's id decides which list the position
        // indexes.
        if (parent.getId() == R.id.gv_grade) {
            onGradeSelect(position);

        } else if (parent.getId() == R.id.gv_subject) {
            onSubjectSelect(position);
        }
    }

    /**
     * 科目被选中
     */
    private void onSubjectSelect(int position) {
        // onGradeSelect may have replaced subjectList, so the position indexes the list currently
        // shown.
        int selectId = subjectList.get(position).getId();
        subjectID = selectId;
        addOrChangeSelect(subjectList, selectId);
        subjectAdapter.notifyDataSetChanged();
    }


    /**
     * 年级被选中
     */
    private void onGradeSelect(int position) {
        // For example, tapping position 0 selects "all" (id -1), and the subject list is then
        // fetched for -1.
        int selectId = gradeList.get(position).getId();
        gradeID = selectId;
        subjectID = -1; // 科目默认是“全部”
        addOrChangeSelect(gradeList, selectId);
        // 获取对应年级的科目列表
        subjectList = mHelper.getSubList(selectId);
        // 之前的选中清除
        cleanSelected(subjectList);
        // 添加“全部”
        addFirst(subjectList);
        // The adapter is given the new list object, because subjectList now refers to a freshly
        // fetched list.
        subjectAdapter.setData(subjectList);
        subjectAdapter.notifyDataSetChanged();
        // The grade grid is refreshed too, because its selection flags changed.
        gradeAdapter.notifyDataSetChanged();
    }

    /**
     * Clears flags on the items the helper returned. onGradeSelect calls this before addFirst so
     * that the new "all" entry stays selected.
     */
    private void cleanSelected(List<QACatalogItem> list) {
        for (QACatalogItem item : list) {
            item.setIsSelect(false);
        }
    }
}
