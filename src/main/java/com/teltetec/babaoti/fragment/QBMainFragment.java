/*
 * Hosts the question-bank tabs in a ViewPager and lets the user pick a department for them.
 * getDepartList posts funName getFocusDepart and fills the department list, choosing the
 * previously saved department or else the first one. The choice is saved to Hawk under depart_id
 * and depart_name, and the pager adapter is notified. Tapping the department title opens a picker
 * dialog, and the tap works only while the pager shows its first page. The list is requested from
 * onViewCreated and again from the error view's retry, and replies are handled on the main looper.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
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

public class QBMainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "QuestionBankMainFragment";

    /**
     * Holds the last toast so showToast can cancel it before showing the next one.
     */
    private Toast mToast;

    private ViewPager pager;
    private TabLayout tabLayout;
    private String[] titles = null;

    private ErrorView errorView;

    private OkHttpClient okHttpClient;

    /**
     * The department id saved in Hawk, read in onCreateView and used to restore the selection when
     * the list arrives.
     */
    private String departID = "";
    private String selectedDepartID = "";
    /**
     * departList and departNameList are filled in the same order, so dialog position i maps to
     * departList.get(i); departNameList stays null until the first successful reply.
     */
    private List<DepartmentInfo> departList;
    private String[] departNameList;
    private TextView departTV;

    private String selectedDepartName = "";

    /**
     * Appended to the department name whenever departTV shows a selection.
     */
    private String dropDownIcon = "{md-arrow-drop-down}";

    private Gson gson = new Gson();

    SlidingFragmentAdapter adapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     *
     * @return A new instance of fragment QBMainFragment.
     */
    public static QBMainFragment newInstance(String param) {
        QBMainFragment fragment = new QBMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QBMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, which has already set okHttpClient, departTV, errorView and
        // adapter, all of which the reply handler uses.
        getDepartList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_slidingtab_layout, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        titles = getActivity().getResources().getStringArray(R.array.tabs_qbank_titles);
        // The pager adapter gets the tab titles from resources and the QB tab type.
        adapter = new SlidingFragmentAdapter(getChildFragmentManager(), titles, Utility.TAB_TYPE.QB);
        pager.setAdapter(adapter);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // Only has an effect when the host is a MainActivity.
        setSearchItemVisible(false);

        departTV = (TextView) rootView.findViewById(R.id.depart_tv);
        // Placeholder title, replaced once a non-empty department list arrives.
        departTV.setText("学霸题库");
        departTV.setOnClickListener(this);

        errorView = (ErrorView) rootView.findViewById(R.id.error_view);

        departID = Hawk.get("depart_id", "");
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                showToast(getActivity().getString(R.string.info_retrying));
                // The retry is posted to this thread's looper, so getDepartList runs after the
                // retry callback returns rather than inside it.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getDepartList();
                    }
                });
            }
        });

        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the left-hand page, so during a swipe from page 0 to page
                // 1 the title stays tappable until page 1 settles.
                if(position == 0){
                    showSeach();
                }else
                    closeSeach();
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

    private void setSearchItemVisible(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setSearchItemVisible(visible);
        }
    }


    /**
     * Only shows the view; the success path at the end of getDepartList hides it again.
     */
    private void showErrorview() {
        errorView.setVisibility(View.VISIBLE);
    }

    void showSeach(){
        departTV.setOnClickListener(this);
    }

    void closeSeach(){
        departTV.setOnClickListener(null);
    }

    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.depart_tv:
                // Before the first successful reply the list is null and taps do nothing; an empty
                // list shows a snackbar instead of the dialog.
                if(departNameList != null) {
                    if (departNameList.length > 0) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.filter_label_title_department)
                                .items(departNameList)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        departTV.setText(text + dropDownIcon);
                                        // which indexes departList directly, relying on the
                                        // matching order of the two lists.
                                        selectedDepartID = departList.get(which).getId();
                                        selectedDepartName = text.toString();
                                        Hawk.put("depart_id", selectedDepartID);
                                        Hawk.put("depart_name", selectedDepartName);
                                        // Called after Hawk holds the new id and name.
                                        adapter.notifyDataSetChanged();
                                        ALog.d(TAG, "selected department id is " + selectedDepartID + "  departmeng name is " + text);
                                    }
                                }).show();
                    } else {
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.no_more_date));
                    }
                }

                break;
        }
    }

    private void getDepartList() {
        RequestBody formBody = new FormEncodingBuilder()
                .add("funName", "getFocusDepart")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // The handler uses the activity's main looper, so all view updates below run on the UI
            // thread.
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
                String responseStr = response.body().string();
                ALog.json(TAG, responseStr);
                Type type = new TypeToken<ApiResponse<DepartmentInfo>>(){}.getType();
                final ApiResponse<DepartmentInfo> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseStr, type);
                } catch (JsonParseException e) {
                    // A malformed body is treated like a network failure and shows the error view.
                    onFailure(response.request(), new IOException(e));
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null reply, such as one from an empty body, falls through to the else
                        // branch and shows the error view with no toast.
                        if (apiResponse !=null && apiResponse.getRecode().equals("2000")
                                && apiResponse.getRecontent() != null) {
                            departList = apiResponse.getRecontent().getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + departList.size() + " "
                                    + (departList.isEmpty() ? "" : departList.get(0).getDepart_name()));
                            departNameList = new String[departList.size()];
                            for (int i = 0; i < departList.size(); i++) {
                                departNameList[i] = departList.get(i).getDepart_name();
                            }

                            // Keeps the saved department if it is still listed: with departID "7"
                            // and ids "3" and "7" returned, "7" is chosen; otherwise the first
                            // entry is used.
                            if(departList.size()>0) {
                                DepartmentInfo departInfo = null;
                                for(DepartmentInfo item : departList){
                                    if(item.getId().equals(departID)){
                                        departInfo = item;
                                        break;
                                    }
                                }

                                if(departInfo == null) departInfo = departList.get(0);

                                selectedDepartID = departInfo.getId();
                                selectedDepartName = departInfo.getDepart_name();
                                departTV.setText(selectedDepartName + dropDownIcon);
                            }else{
                                // With no departments, the id falls back to "1" while the name
                                // keeps its previous value, initially an empty string.
                                selectedDepartID = "1";
                            }
                            // Both values are written on every successful reply, including the
                            // fallback, before the adapter is notified.
                            Hawk.put("depart_id", selectedDepartID);
                            Hawk.put("depart_name", selectedDepartName);

                            adapter.notifyDataSetChanged();
                            errorView.setVisibility(View.GONE);
                        } else {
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
