/*
 * Shows a single-choice list of departments fetched from the server and keeps the current choice
 * in two static fields, which dosave() writes to Hawk storage. onActivityCreated calls getData.
 * getData posts a form request, parses the reply on the OkHttp thread, then switches to the main
 * looper to preselect a department and refresh the adapter. It preselects the stored depart_id, or
 * the first row when none is stored. Tapping a row only moves the selection flag and the static
 * fields; the choice is stored only when dosave runs. The four show* methods each make exactly one
 * of the progress, list, empty and error views visible.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.adapter.FilterRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tr.xip.errorview.ErrorView;

public class FilterMain2Fragment extends Fragment implements FilterRecyclerViewAdapter.MyOnItemClickListener {
    private static final String TAG = "NoticeFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout refreshView;
    private LinearLayout emptyView;
    private ErrorView errorView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FilterRecyclerViewAdapter recyclerViewAdapter;
    private List<DepartmentInfo> dataList;

    private OkHttpClient okHttpClient;
    private Gson gson = new Gson();
    /**
     * These fields are static, so every instance shares them and dosave can read them without an
     * instance. They hold empty strings until a load finishes or a row is tapped.
     */
    static String selectedDepartID = "";
    static String selectedDepartName = "";

    public static FilterMain2Fragment newInstance(int type) {
        FilterMain2Fragment fragment = new FilterMain2Fragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk is initialised here because getData reads user_id, key_word and depart_id from it,
        // and onCreate runs before onActivityCreated.
        Hawk.init(getActivity()).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);

        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        errorView = (ErrorView)rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        dataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built on dataList itself, so getData later refills that same list object
        // instead of assigning a new one.
        recyclerViewAdapter = new FilterRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
                // This runs right after getData only enqueues the call, so the swipe spinner is
                // cleared at once. Loading is shown by showProgress instead, which also hides the
                // swipe layout.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getData();
            }
        });

        // The client is created here; the first getData call comes from onActivityCreated, which
        // runs after onCreateView, so the client is set by then.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    @Override
    public void OnItemClick(View view, int position) {
        // Keeps a single selection: only the tapped index is flagged and copied into the static
        // fields. For example, tapping position 2 of 5 sets row 2 true and rows 0, 1, 3 and 4
        // false.
        for (int i=0;i<dataList.size();i++)
        {
            if ((position==i)) {
                dataList.get(i).setSelected(true);
                selectedDepartID=dataList.get(i).getId();
                selectedDepartName=dataList.get(i).getDepart_name();

            }
            else
                dataList.get(i).setSelected(false);

        }
        recyclerViewAdapter.notifyDataSetChanged();

    }


    private void getData() {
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
            // The handler is bound to the main looper so the view changes below run on the UI
            // thread and not on OkHttp's callback thread.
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
                    // Parse errors are sent through onFailure so they end in the same error view
                    // as network failures.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                // Gson returns null for an empty body; that case is also treated as a failure.
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only recode "2000" counts as success; any other code toasts the server's
                        // remsg and shows the error view.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {

                            // To get data
                            List<DepartmentInfo> relist = apiResponse.getRecontent() == null ? null : apiResponse.getRecontent().getRelist();

                            Recontent<DepartmentInfo> data = apiResponse.getRecontent();
                            // A missing recontent, a missing relist or an empty relist all lead to
                            // the empty view.
                            if (data == null || data.getRelist() == null || data.getRelist().size() == 0) {
                                showEmptyView();
                            } else {
                                ALog.d(TAG, "=========recode: relist size:" + relist.size());
                                // A result of "-1" means no department has been stored yet. In
                                // that case the first row is selected and written to Hawk at once.
                                // Otherwise the rows whose id equals the stored id are flagged. If
                                // no row matches, nothing is flagged and selectedDepartName keeps
                                // its earlier value.
                                selectedDepartID = Hawk.get("depart_id", "-1");
                                if (selectedDepartID.equals("-1")) {
                                    // To find the default department
                                    if (relist.size() > 0) {
                                        relist.get(0).setSelected(true);
                                        selectedDepartID = relist.get(0).getId();
                                        selectedDepartName = relist.get(0).getDepart_name();
                                        Hawk.put("depart_id", selectedDepartID);
                                        Hawk.put("depart_name",selectedDepartName );
                                    }
                                } else {
                                    for (DepartmentInfo item : relist) {
                                        if (item.getId().equals(selectedDepartID)) {
                                            selectedDepartID = item.getId();
                                            selectedDepartName = item.getDepart_name();
                                            item.setSelected(true);

                                        }
                                    }

                                }
                                // Clearing and refilling keeps the list object that the adapter
                                // and OnItemClick use.
                                dataList.clear();
                                dataList.addAll(relist);
                                recyclerViewAdapter.notifyDataSetChanged();

                                showContent();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Writes the shared selection under the same keys getData reads, so the next load preselects
     * it. If it runs before any load, it stores empty strings. Hawk then returns "" rather than
     * "-1", so the next load matches no row.
     */
    public static void dosave() {
        Hawk.put("depart_id", selectedDepartID);
        Hawk.put("depart_name", selectedDepartName);
    }
    /**
     * The swipe layout is hidden while loading, so the list can't be pulled again until
     * showContent runs.
     */
    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

    }

    private void showContent() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

private void showErrorview()
{
    refreshView.setVisibility(View.GONE);
    swipeRefreshLayout.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);

}

}
