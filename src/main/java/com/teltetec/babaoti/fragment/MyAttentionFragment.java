/*
 * Shows a list of departments fetched from one API endpoint, either the user's followed ones or
 * recommended ones depending on the "arg" passed to newInstance. getData() posts a form over
 * OkHttp and parses the JSON reply with Gson on the network thread. It then hands the result to
 * the main thread through a Handler, where the result fills dataList and the adapter. Four views
 * (loading, list, error, empty) are toggled by the show methods so that just one is visible at a
 * time. A local broadcast, pull-to-refresh and the error view's retry each call getData() again,
 * and tapping a row opens DepartmentDetailActivity for that department.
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
import android.support.v7.widget.GridLayoutManager;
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
import com.teltetec.babaoti.activities.DepartmentDetailActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.adapter.DepartmentRecyclerViewAdapter;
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

/**
 * 我的关注列表
 */
public class MyAttentionFragment extends Fragment implements DepartmentRecyclerViewAdapter.DepartmentViewHolder.MyOnItemClickListener {


    private static final String TAG = "MyAttentionFragment";

    public static final String TYPE_RECOMMEND = "recommend";
    public static final String TYPE_ATTENTION = "attention";


    /**
     * Stays "attention" unless onCreate receives exactly one of the two TYPE_ constants.
     */
    private String typeContent = TYPE_ATTENTION; // 默认是我的关注

    private Gson gson = new Gson();

    private OkHttpClient okHttpClient;

    private List<DepartmentInfo> dataList;


    private String uid;


    private DepartmentRecyclerViewAdapter recyclerViewAdapter;


    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;


    private SwipeRefreshLayout swipeRefreshLayout;


    private ErrorView errorView;
    private LinearLayout emptyView;
    private LinearLayout refreshView;


    /**
     * Obtained through MyApplication's instance instead of the activity, so it can be set in a
     * field initialiser before any activity is attached.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());


    /**
     * Registered in onCreate and unregistered in onDestroy; any broadcast with the matching action
     * reloads the list from the network.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //收到了新的消息:从网络获取
            getData();
        }
    };


    /**
     * The value is stored under the "arg" key that onCreate reads; null or any other string falls
     * back to the attention list.
     */
    public static MyAttentionFragment newInstance(String arg) {
        MyAttentionFragment fragment = new MyAttentionFragment();
        Bundle args = new Bundle();
        args.putString("arg", arg);
        fragment.setArguments(args);
        return fragment;
    }

    public MyAttentionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getArguments().getString("arg");
        if (type != null) {
            if (type.equals(TYPE_ATTENTION) || type.equals(TYPE_RECOMMEND)) {
                typeContent = type;
            }
        }

        // Hawk is initialised here before the user id is read from it; a missing id becomes an
        // empty string and is still sent as userId.
        Hawk.init(getActivity()).build();

        // 获取用户Id
        uid = Hawk.get("user_id", "");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmsjyl.kaoshibang.attention");
        localBroadcastManager.registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        swipeRefreshLayout.setWillNotDraw(true);


        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        refreshView.setVisibility(View.GONE);

        errorView = (ErrorView) rootView.findViewById(R.id.error_view);

        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The grid manager set here is replaced by the linear one set just below, so the list
        // shows a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));


        // The list is refilled in place with clear/addAll rather than replaced, so onItemClick
        // indexes the same list object the adapter was built with.
        dataList = new ArrayList<>();

        // 使用线性manager初始化
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new DepartmentRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewAdapter.setOnItemClickListener(this);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
                // getData() only enqueues the request, so the pull spinner stops at once; the
                // refresh view shown by showProgress() marks loading until the reply arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getData();
            }
        });

        // The client must be set before onActivityCreated calls getData(), which uses it to send
        // the request.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getData();
    }


    @Override
    public void onItemClick(View view, int position) {

        // jump
        Intent intent = new Intent(getActivity(), DepartmentDetailActivity.class);
        // position is used as an index into dataList, and that department's id is passed under the
        // "departmentId" extra.
        intent.putExtra("departmentId", dataList.get(position).getId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    private void getData() {
        // The loading view is shown first; the outcomes below switch it to showContent,
        // showEmptyView or showErrorview.
        showProgress();

        String funName;
        // The list type only picks the server function name; both requests go to the same URL with
        // the same userId and keyWord fields.
        if (typeContent.equals(TYPE_RECOMMEND)) {
            // 推荐的部门
            funName = "getRecommedDepart";

        } else if (typeContent.equals(TYPE_ATTENTION)) {
            // 我的关注部门
            funName = "getFocusDepart";

        } else {
            showEmptyView();
            return;
        }

        RequestBody formBody = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", uid) // 用户id
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            // Bound to the main looper so that view updates coming from OkHttp's background
            // callbacks run on the UI thread.
            final Handler handler = new Handler(getActivity().getMainLooper());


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
                // Reading and parsing happen on the background thread; only the view updates are
                // posted to the handler.
                String responseStr = response.body().string();
                ALog.json(TAG, responseStr);

                // The TypeToken keeps the generic DepartmentInfo parameter so Gson can build
                // ApiResponse<DepartmentInfo> with typed list items.
                Type type = new TypeToken<ApiResponse<DepartmentInfo>>() {
                }.getType();
                final ApiResponse<DepartmentInfo> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseStr, type);
                } catch (JsonParseException e) {
                    // Malformed JSON and a null result, such as from an empty body, are routed
                    // through onFailure so they end in the same error view as a network failure.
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
                        // Only recode "2000" counts as success; any other code shows the server's
                        // remsg as a toast and switches to the error view.
                        if (apiResponse.getRecode().equals("2000")) {

                            Recontent<DepartmentInfo> recontent = apiResponse.getRecontent();
                            // A null content, a null list or zero items all show the empty view
                            // and leave dataList and the saved count unchanged.
                            if (recontent == null || recontent.getRelist() == null || recontent.getRelist().size() == 0) {
                                showEmptyView();
                            } else {
                                List<DepartmentInfo> relist = recontent.getRelist();


                                ALog.d(TAG, "=========recode: relist size:" + relist.size());

                                if (typeContent.equals(TYPE_ATTENTION)) {
                                    // 保存到本地
                                    Hawk.put("department_focus_num", relist.size());
                                }

                                // Replacing the contents rather than appending keeps repeated
                                // reloads from duplicating rows.
                                dataList.clear();
                                dataList.addAll(relist);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showContent();
                            }
                        } else {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        }
                    }
                });
            }

        });


    }

    /**
     * Each of the four show methods makes exactly one of refreshView, swipeRefreshLayout,
     * errorView and emptyView visible and hides the other three.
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

    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver no longer calls getData() once
        // the fragment is destroyed.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }


}
