/*
 * Shows a searchable list of departments. On start it asks the API for recommended departments
 * with an empty key. Each later search, pull-to-refresh, retry tap or local "attention" broadcast
 * goes through getData again. getData posts a form through OkHttp, parses the JSON reply with Gson
 * on the network thread, then moves to the main looper to refill dataList and pick one of four
 * view states: progress, content, empty or error. The key field is the shared state: onSearch
 * writes it and the other triggers resend it. Tapping a row opens the detail screen for that row's
 * id.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.DepartmentDetailActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.adapter.DepartmentRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.SearchView;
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

/**
 * The fragment itself is the adapter's row click listener, wired in onCreateView.
 */
public class DepartmentSearchFragment extends Fragment implements DepartmentRecyclerViewAdapter.DepartmentViewHolder.MyOnItemClickListener {
    private static final String TAG = "DepartmentSearchFragment";
    private RelativeLayout contentView;
    private LinearLayout refreshView;
    private ErrorView errorView;
    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    private List<DepartmentInfo> dataList;
    private RecyclerView.LayoutManager layoutManager;
    private DepartmentRecyclerViewAdapter recyclerViewAdapter;
    private SearchView mSearchView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private OkHttpClient okHttpClient;
    private Gson gson = new Gson();
    /**
     * Holds the last submitted search text; an empty value means the recommended list, and
     * refresh, retry and broadcasts all resend whatever it holds.
     */
    private String key = "";
    /**
     * Taken from the application instance at field initialisation, so it is ready before onCreate
     * registers the receiver.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
            .getInstance(MyApplication.getInstance());

    public static DepartmentSearchFragment newInstance(String arg) {
        DepartmentSearchFragment fragment = new DepartmentSearchFragment();
        Bundle bundle = new Bundle();
        // Stores the argument under the bundle key "arg".
        bundle.putString("arg", arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hawk.init(getActivity()).build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmsjyl.kaoshibang.attention");
        // Registration here is paired with unregisterReceiver in onDestroy; without that pairing
        // the receiver would keep pointing at a destroyed fragment.
        localBroadcastManager.registerReceiver(myBroadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_department_search_layout, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        swipeRefreshLayout.setWillNotDraw(true);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        // The loading panel stays hidden until showProgress makes it visible.
        refreshView.setVisibility(View.GONE);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mSearchView = (SearchView) rootView.findViewById(R.id.sv_department);
        mSearchView.requestFocus();

        contentView = (RelativeLayout) rootView.findViewById(R.id.content_layout);

        // The adapter keeps this same list instance, so getData changes it in place with clear and
        // addAll and then notifies the adapter, instead of handing over a new list.
        dataList = new ArrayList<DepartmentInfo>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new DepartmentRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(key);
                // The spinner is stopped right after the request is queued, not when the reply
                // arrives; showProgress's panel shows the loading state instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        mSearchView.setSearchViewListener(new SearchView.SearchViewListener() {
            @Override
            public void onRefreshAutoComplete(String text) {

            }

            @Override
            public void onSearch(String text) {
                // The text is saved before the request so that later refreshes, retries and
                // broadcasts repeat this search.
                key = text;
                getData(text);
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getData(key);
            }
        });
        // getData needs this client, and its first call comes from onActivityCreated, which runs
        // after onCreateView has set it.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load sends an empty key, so it fetches the recommended departments.
        getData("");
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(getActivity(), DepartmentDetailActivity.class);
        // position indexes dataList directly, because that list is exactly what the adapter
        // displays.
        intent.putExtra("departmentId", dataList.get(position).getId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Picks the API function from the key and always sends departName, even when it is empty. For
     * example, key "" posts funName=getRecommedDepart with departName empty, and key "eye" posts
     * funName=getDepartList with departName=eye.
     */
    private void getData(String key) {
        String funName = "";
        // An empty key loads the recommended departments instead of a search
        if (StringUtils.isNullOrEmpty(key)) {
            funName = "getRecommedDepart";
        } else {
            funName = "getDepartList";
        }
        // Switches to the loading state before the network call, so a stale list or error is not
        // shown while waiting.
        showProgress();
        RequestBody formBody = new FormEncodingBuilder().add("funName", funName)
                .add("departName", key).build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Built when the callback object is created, bound to the main looper, so the
            // runnables posted from OkHttp's worker thread touch views on the UI thread.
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
                // The body is read on the OkHttp worker thread, before any UI work.
                String responseString = response.body().string();
                ALog.json(TAG, responseString);
                Type listType = new TypeToken<ApiResponse<DepartmentInfo>>() {
                }.getType();
                final ApiResponse<DepartmentInfo> apiResponse;
                try {
                    // Bad JSON and a null parse result both go through onFailure, so they end in
                    // the error view just like a network failure.
                    apiResponse = gson.fromJson(responseString, listType);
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
                        // Any result code other than "2000" shows the server's message as a toast
                        // and then the error view.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<DepartmentInfo> recontent = apiResponse.getRecontent();
                            // A missing recontent, a null list or a zero-length list all count as
                            // no results.
                            if (recontent == null
                                    || recontent.getRelist() == null
                                    || recontent.getRelist().size() == 0) {
                                showEmptyView();
                            } else {
                                List<DepartmentInfo> relist = recontent.getRelist();
                                ALog.d(TAG, "=========recode: relist size:" + relist.size());
                                // Clearing first makes each reply replace the previous results
                                // rather than add to them.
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
     * Only the loading panel is visible; content, error and empty views are all hidden.
     */
    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Hides the swipe layout, which showContent later makes visible again; contentView's own
     * visibility is left as it was.
     */
    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Any "attention" broadcast reloads the list for the current key, without reading the intent.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getData(key);
        }
    };
}
