/*
 * Lets the user pick a department from a server list in either document mode or question-bank
 * mode. On submit it saves the pick under the Hawk keys for that mode. onCreate reads the mode and
 * the stored department id. onViewCreated calls getDepartList, which fills departList and a
 * parallel name array on the main thread and preselects the stored department or the first one.
 * Tapping the department label opens a list dialog over those names, and submit writes the choice
 * only when it changed and isn't empty, then finishes the activity. A catalog request and the
 * branch-selection callback update the branch label.
 */
package com.teltetec.babaoti.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.CatalogItem;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.FilterBranchSelectorDialog;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.xip.errorview.ErrorView;

public class FilterMainFragment extends Fragment implements View.OnClickListener,
        FilterBranchSelectorDialog.BranchSelectCallback {
    private final static String TAG = "FilterMainFragment";
    /**
     * The mode decides which Hawk key pair is read and written (depart_id or depart_id_qb) and
     * whether the focus button is shown.
     */
    public static final int TYPE_DOC = 1;
    public static final int TYPE_QB = 2;

    private Toast mToast;
    private LinearLayout progressLayout;
    private ProgressDialog progressDialog;
    private LinearLayout mainContent;
    private ErrorView errorView;
    private TextView departTV;
    private TextView branchTV;
    private Button submitBtn;
    private List<DepartmentInfo> departList;
    private Map<String, CatalogItem> catalogItemMap;

    /**
     * This is 0 when no arguments were set. Any value other than TYPE_QB takes the document-mode
     * paths.
     */
    private int type;

    private OkHttpClient okHttpClient;
    private Gson gson = new Gson();
    /**
     * departID is the id stored when the fragment opened, and selectedDepartID is the current
     * choice. Submit compares the two to decide whether to write.
     */
    private String departID = "";
    private String selectedDepartID = "";
    private String selectedDepartName = "";
    /**
     * Filled in the same order as departList, so a dialog index picks the matching DepartmentInfo.
     */
    private String[] departNameList;

    /**
     * This suffix is appended to every label set on the department and branch views.
     */
    private String dropDownIcon = "{md-arrow-drop-down}";

    public static FilterMainFragment newInstance(int type) {
        FilterMainFragment fragment = new FilterMainFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("type", TYPE_DOC);
        }
        Hawk.init(getActivity()).build();
        // The question-bank mode reads its own key, so the two modes keep separate stored
        // departments.
        if (type == TYPE_QB)
            departID = Hawk.get("depart_id_qb", "");
        else
            departID = Hawk.get("depart_id", "");

        catalogItemMap = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_layout, container, false);
        progressLayout = (LinearLayout) view.findViewById(R.id.refresh_layout);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        mainContent = (LinearLayout) view.findViewById(R.id.main_content);
        departTV = (TextView) view.findViewById(R.id.depart_tv);
        branchTV = (TextView) view.findViewById(R.id.grade_tv);
        submitBtn = (Button) view.findViewById(R.id.submit_btn);

        View btnView = view.findViewById(R.id.rl_to_focus_btn);
        // The focus button exists only outside question-bank mode.
        if (type == TYPE_QB)
            btnView.setVisibility(View.GONE);
        else
            btnView.setOnClickListener(this);

        departTV.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                showToast(getActivity().getString(R.string.info_retrying));
                // Posting defers the reload to a later pass of the message loop instead of running
                // it inside the retry callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getDepartList();
                    }
                });
            }
        });

        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDepartList calls showProgress again, so the extra call here only repeats the same
        // visibility state.
        showProgress();
        getDepartList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.depart_tv:
                // An empty name array means the server returned no departments; a snackbar is
                // shown instead of an empty dialog.
                if (departNameList.length > 0) {

                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.filter_label_title_department)
                            .items(departNameList)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                    departTV.setText(text + dropDownIcon);
                                    // which indexes departList directly because departNameList was
                                    // built from it in the same order.
                                    selectedDepartID = departList.get(which).getId();
                                    selectedDepartName = text.toString();
                                    ALog.d(TAG, "selected department id is " + selectedDepartID + "  departmeng name is " + text);
                                }
                            })
                            .show();
                } else {
                    ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.no_more_date));
                }
                break;
            case R.id.rl_to_focus_btn:
                Intent intent = new Intent();
                // The caller receives RESULT_OK with this action, and the activity closes.
                intent.setAction("com.xmsjyl.kaoshibang.switchTab.focus");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            case R.id.submit_btn:

                // For example, if the stored id is "3", choosing "3" writes nothing and choosing
                // "5" writes "5" and its name. An empty selection is never written.
                if (!departID.equals(selectedDepartID) && !selectedDepartID.equals("")){
                    if(type==TYPE_QB) {
                        Hawk.put("depart_id_qb", selectedDepartID);
                        Hawk.put("depart_name_qb", selectedDepartName);
                    }
                    else
                    {
                        Hawk.put("depart_id", selectedDepartID);
                        Hawk.put("depart_name", selectedDepartName);
                    }
                }

                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the previous toast stops repeated retries from queuing several messages.
     */
    private void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent() {
        progressLayout.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorview() {
        progressLayout.setVisibility(View.GONE);
        mainContent.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog() {
        // The dialog is built once and reused; it can't be cancelled, so it closes only through
        // the dismiss calls in getBranchInfo.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.data_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void getDepartList() {
        showProgress();
        RequestBody formBody = new FormEncodingBuilder()
                .add("funName", "getFocusDepart")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        final Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(formBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            // The handler uses the main looper so the view updates in the callbacks run on the UI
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
                final String json = response.body().string();
                ALog.json(TAG, json);
                Type type = new TypeToken<ApiResponse<DepartmentInfo>>() {
                }.getType();
                final ApiResponse<DepartmentInfo> apiResponse;
                try {
                    apiResponse = gson.fromJson(json, type);
                } catch (JsonParseException e) {
                    // A parse error is reported as a failure, which shows the error view.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null reply, a non-"2000" code and a missing recontent all end in the
                        // error view. The server message is toasted only when a reply object
                        // exists.
                        if (apiResponse == null || !apiResponse.getRecode().equals("2000") || apiResponse.getRecontent() == null) {
                            if (apiResponse != null)
                                ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            // To get data
                            departList = apiResponse.getRecontent().getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + departList.size() + " "
                                    + (departList.size() > 0 ? departList.get(0).getDepart_name() : ""));
                            departNameList = new String[departList.size()];
                            for (int i = 0; i < departList.size(); i++) {
                                departNameList[i] = departList.get(i).getDepart_name();
                            }

                            if (departList.size() > 0) {
                                DepartmentInfo departInfo = null;
                                // Preselects the stored department if it is in the list, otherwise
                                // the first entry. For example, a stored "7" with ids 2, 7, 9
                                // picks 7, and a stored "" picks 2.
                                for(DepartmentInfo item : departList) {
                                    if (item.getId().equals(departID)) {
                                        departInfo = item;
                                        break;
                                    }
                                }

                                if (departInfo == null)
                                    departInfo = departList.get(0);

                                selectedDepartID = departInfo.getId();
                                selectedDepartName = departInfo.getDepart_name();
                                departTV.setText(selectedDepartName + dropDownIcon);
                            } else {
                                // With an empty list, the selection becomes "1" while
                                // selectedDepartName stays empty, and submit would then store that
                                // pair.
                                selectedDepartID = "1";
                            }

                            showContent();
                        }
                    }

                });
            }
        });

    }

    /**
     * Asks the server for the catalog of selectedDepartID behind a blocking progress dialog. On
     * success it shows the first catalog's name in the branch label.
     */
    private void getBranchInfo() {
        showProgressDialog();
        ALog.d(TAG, "get Branch list " + "   department id is " + selectedDepartID);
        RequestBody formBody = new FormEncodingBuilder()
                .add("funName", "getDataCatalogList")
                .add("departId", selectedDepartID)
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        final Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(formBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed and the error snackbar shown only when the
                        // dialog is still on screen.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.filter_get_branch_error));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String json = response.body().string();
                ALog.json(TAG, json);
                Type type = new TypeToken<ApiResponse<CatalogItem>>() {
                }.getType();
                final ApiResponse<CatalogItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(json, type);
                } catch (JsonParseException e) {
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Any code other than "2000" leaves the branch label unchanged and shows
                        // the error snackbar.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.filter_get_branch_error));
                        } else {
                            // To get data
                            List<CatalogItem> tmpCatalogList = apiResponse.getRecontent().getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + tmpCatalogList.size());
                            branchTV.setText(tmpCatalogList.get(0).getCatalog_name() + dropDownIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds catalogItemMap keyed by catalog id and returns the highest catalog level seen. For
     * example, levels 1, 3, 2 return 3. An empty list returns 0 and leaves the old map as it was.
     * A repeated id keeps the later item. Because max starts at 0, negative levels also give 0.
     */
    private int processCatalogList(List<CatalogItem> tmpCatalogList) {

        int max = 0;

        if (tmpCatalogList.size() == 0)
            return max;

        catalogItemMap.clear();

        ALog.d(TAG, "catalog list size is " + tmpCatalogList.size());

        for (int i = 0; i < tmpCatalogList.size(); i++) {
            CatalogItem item = tmpCatalogList.get(i);
            int level = item.getCatalog_level();

            ALog.d(TAG, "Processing catalog level is " + level);

            String catalogID = item.getId();
            if (level > max)
                max = level;

            catalogItemMap.put(catalogID, item);
        }

        return max;
    }

    @Override
    public void onBranchSelection(List<String> ids) {
        // The label comes from the path list stored under selected_path, joined with ">". For
        // example, ["A","B"] shows "A>B" followed by the suffix.
        List<String> selectedPath = Hawk.get("selected_path");
        String catalogName = TextUtils.join(">", selectedPath);
        branchTV.setText(catalogName + dropDownIcon);
    }
}
