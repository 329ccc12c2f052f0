/*
 * Shows a pager of document tabs with a department picker and a search button above it. Once the
 * view exists it posts a form request for the user's departments to the shared API endpoint. The
 * reply is read and parsed with Gson on the OkHttp callback thread, then handled on the main
 * thread. There it fills the picker, picks a selected department, stores its id and name in Hawk
 * under "depart_id" and "depart_name", and tells the pager's adapter its data changed. Scrolling
 * off the first tab hides the search button and turns off the picker. A failed or rejected load
 * shows the error view, whose retry sends the request again.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.MyDocumentFileListActivity;
import com.teltetec.babaoti.adapter.SlidingFragmentAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import tr.xip.errorview.ErrorView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DocumentMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DocumentMainFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "DocumentMainFragment";
    private TabLayout tabLayout;
    SlidingFragmentAdapter adapter;
    private ViewPager pager;
    /**
     * Tab titles from the tabs_document_titles array, handed to the adapter in onCreateView.
     */
    private String[] titles = null;

    private TextView mSeachbtn, departTV;
    private ErrorView errorView;
    private Gson gson = new Gson();

    /**
     * Built in the same order as departList, so index i of both names the same department. It
     * stays null until the first successful load, and until then a click on the picker does
     * nothing.
     */
    private String[] departNameList;
    private List<DepartmentInfo> departList;
    private OkHttpClient okHttpClient;
    private Toast mToast;
    /**
     * The "depart_id" stored when the view was created, or "" if none; the load looks for it in
     * the fetched list.
     */
    private String departID = "";
    /**
     * The current choice, written back to Hawk both when the user picks one and after each load.
     */
    private String selectedDepartID = "";
    private String selectedDepartName = "";

    /**
     * Appended after the department name each time departTV is set, so the text always ends with
     * this token.
     */
    private String dropDownIcon = "{md-arrow-drop-down}";

    /**
     * The param is ignored and the arguments bundle stays empty.
     */
    public static DocumentMainFragment newInstance(String param) {
        DocumentMainFragment fragment = new DocumentMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DocumentMainFragment() {
        // Required empty public constructor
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

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_base_slidingtab_layout, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        titles = getActivity().getResources().getStringArray(R.array.tabs_document_titles);
        adapter = new SlidingFragmentAdapter(getChildFragmentManager(), titles, Utility.TAB_TYPE.DOCUMENT);
        pager.setAdapter(adapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Called after setAdapter so the tab row is built from the pager's adapter.
        tabLayout.setupWithViewPager(pager);
        // Only a MainActivity host is asked to show its search item; any other host is left alone.
        setSearchItemVisible(true);
        departTV = (TextView) rootView.findViewById(R.id.depart_tv);
        departTV.setOnClickListener(this);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        // Read before the first request is sent, so the reply handler can compare it with the
        // fetched ids.
        departID = Hawk.get("depart_id", "");
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                showToast(getActivity().getString(R.string.info_retrying));
                // The retry callback runs on the main thread, so this Handler posts the reload to
                // the main looper, after the callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getDepartList();
                    }
                });
            }
        });
        // The client must exist before getDepartList runs; the first call comes from
        // onViewCreated, after this method returns.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        mSeachbtn = (TextView) rootView.findViewById(R.id.seach_btn);
        mSeachbtn.setOnClickListener(this);

        //Set View Pager change listener
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The position passed here is the page at the left edge, so it stays 0 while dragging
            // from tab 0 toward tab 1 and becomes 1 once tab 1 fills the screen; the search button
            // and the picker work only in that range.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //seach btn
                if (position == 0) {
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent here rather than in onCreate, so departTV, errorView and the adapter are bound
        // before the reply handler touches them.
        getDepartList();
    }

    private void setSearchItemVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setSearchItemVisible(visible);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.depart_tv:
                // A load that returned no departments leaves an empty array, and the user gets a
                // snackbar instead of a dialog.
                if (departNameList != null) {
                    if (departNameList.length > 0) {
                        new MaterialDialog.Builder(getActivity()).title(R.string.filter_label_title_department)
                                .items(departNameList).itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                departTV.setText(text + dropDownIcon);
                                // The dialog's index maps straight into departList because
                                // departNameList was filled in the same order.
                                selectedDepartID = departList.get(which).getId();
                                selectedDepartName = text.toString();
                                // Stored so the next load's reply handler reads this choice back
                                // as the selected department.
                                Hawk.put("depart_id", selectedDepartID);
                                Hawk.put("depart_name", selectedDepartName);
                                // Runs after the Hawk writes, so anything the adapter reads
                                // afterwards sees the new department.
                                adapter.notifyDataSetChanged();
                                ALog.d(TAG, "selected department id is "+selectedDepartID + "  departmeng name is "+text);
                            }
                        }).show();
                    } else {
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.no_more_date));
                    }
                }
                break;
            case R.id.seach_btn:
                doSeach();
                break;
        }

    }

    /**
     * Cancels the toast still showing, so repeated retries replace the message instead of queuing
     * toasts.
     */
    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        mToast.show();

    }

    void showSeach() {
        mSeachbtn.setVisibility(View.VISIBLE);
        // Restores the picker's listener that closeSeach removed.
        departTV.setOnClickListener(this);
    }

    void closeSeach() {
        mSeachbtn.setVisibility(View.GONE);
        departTV.setOnClickListener(null);
    }

    /**
     * Opens the file list screen with an empty "key" extra and a slide-in animation.
     */
    void doSeach() {
        String key = "";

        Intent intent = new Intent(getActivity(), MyDocumentFileListActivity.class);
        intent.putExtra("key", key);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.do_nothing);

    }

    private void showErrorview() {
        // Only shows the error view; a later successful load hides it again.
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts funName "getFocusDepart" with the userId and keyWord stored in Hawk, each "" if
     * absent.
     */
    private void getDepartList() {
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getFocusDepart")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();

        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            // Created when the callback is built on the calling thread, so getActivity() must be
            // non-null then; it sends results to the main looper.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorview();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Runs on the OkHttp worker thread; string() reads the whole body before parsing.
                final String responseVal = response.body().string();
                ALog.json(TAG, responseVal);
                // The TypeToken keeps the generic argument, so Gson builds DepartmentInfo items
                // inside the response.
                Type type = new TypeToken<ApiResponse<DepartmentInfo>>() {
                }.getType();
                final ApiResponse<DepartmentInfo> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseVal, type);
                } catch (JsonParseException e) {
                    // A malformed body goes through the same path as a network failure and ends on
                    // the error view.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs a parsed reply, recode "2000" and a non-null recontent;
                        // anything else counts as a failure.
                        if (apiResponse != null && apiResponse.getRecode().equals("2000") && apiResponse.getRecontent() != null) {
                            departList = apiResponse.getRecontent().getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + departList.size() +" "
                                    + (departList.size() > 0 ? departList.get(0).getDepart_name() : ""));
                            departNameList = new String[departList.size()];
                            for (int i = 0; i < departList.size(); i++) {
                                departNameList[i] = departList.get(i).getDepart_name();
                            }

                            //Get default depart id, and depart name
                            if (departList.size() > 0) {
                                // Looks for the department stored when the view was created in the
                                // fresh list.
                                DepartmentInfo myDepartentInfo = null;
                                for (DepartmentInfo item : departList) {
                                    if (item.getId().equals(departID)) {
                                        myDepartentInfo = item;
                                        break;
                                    }
                                }
                                // Read from Hawk again, because a choice made in the picker since
                                // then has overwritten "depart_id".
                                selectedDepartID = Hawk.get("depart_id", "-1");
                                selectedDepartName = Hawk.get("depart_name","-1");
                                // The first department is used only when nothing is stored ("-1")
                                // and departID matched no item. For example, with nothing stored
                                // and a list [A id "5", B id "7"], the selection becomes "5"/A. A
                                // stored "7" keeps "7" and its stored name.
                                if (selectedDepartID.equals("-1") && myDepartentInfo == null) {
                                    DepartmentInfo defaultDepartmentInfo = departList.get(0);
                                    selectedDepartID = defaultDepartmentInfo.getId();
                                    selectedDepartName = defaultDepartmentInfo.getDepart_name();
                                }
                                departTV.setText(selectedDepartName + dropDownIcon);
                            }else{
                                // With an empty list the id becomes "1", while the name keeps its
                                // earlier value and departTV is not updated.
                                selectedDepartID = "1";
                            }
                            // Written on both branches, so Hawk always holds the values the
                            // adapter is notified about.
                            Hawk.put("depart_id", selectedDepartID);
                            Hawk.put("depart_name", selectedDepartName);

                            adapter.notifyDataSetChanged();
                            errorView.setVisibility(View.GONE);
                        } else {
                            // A null reply, for example from an empty body, shows only the error
                            // view with no message.
                            if (apiResponse != null) {
                                ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            }
                            showErrorview();
                        }
                    }
                });


            }
        });

    }
}
