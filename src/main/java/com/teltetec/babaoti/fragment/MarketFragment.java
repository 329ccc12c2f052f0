/*
 * Lists redeemable market items for the user stored under the Hawk key user_msg, fetched with an
 * OkHttp form POST and shown in a RecyclerView. getData switches to the progress view, enqueues
 * the request, and on the main looper moves to one of the content, empty or error views.
 * Pull-to-refresh and the error view's retry both call getData again. dataList is the list the
 * adapter was built with, so results are copied into it in place. Tapping an item only shows a
 * toast chosen from its stock count and the user's points.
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
import com.teltetec.babaoti.adapter.MarketRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.MarketItem;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.UserInfo;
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

public class MarketFragment extends Fragment implements MarketRecyclerViewAdapter.ViewHolder.MyOnItemClickListener {

    private static final String TAG = "MarketFragment";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout refreshView;
    private ErrorView errorView;
    private LinearLayout emptyView;
    private MarketRecyclerViewAdapter recyclerViewAdapter;
    private List<MarketItem> dataList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Read once in onCreate and used both for request fields and for point checks; getData and
     * onItemClick dereference it, so a user_msg entry must exist in Hawk before this fragment
     * loads.
     */
    private UserInfo userInfo;
    private Gson gson = new Gson();
    private OkHttpClient okHttpClient;

    public static MarketFragment newInstance() {
        MarketFragment fragment = new MarketFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = Hawk.get("user_msg");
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
        // The adapter is built around this list instance, so later updates must change it in place
        // and then call notifyDataSetChanged.
        dataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new MarketRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once because getData shows its own progress view
                // and hides the swipe layout until the reply arrives.
                getData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getData();
            }
        });

        // The client must exist before onActivityCreated, which runs after onCreateView and starts
        // the first load.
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
        // E.g. stock 3, price 100 and 100 user points: 100 <= 100 gives the contact-support
        // message; with 99 points the not-enough-coins message; with stock 0 the sold-out message
        // regardless of points.
        MarketItem item = dataList.get(position);
        if (item.getPro_has_num() > 0) {
            if (item.getPoints() <= userInfo.getUser_points()) {
                ToastUtil.show(getActivity(), "请联系客服兑换！");
            }
            else  {
                ToastUtil.show(getActivity(), "您的金币不足，无法兑换！");
            }
        }
        else {
            ToastUtil.show(getActivity(), "对不起，该商品已兑完！");
        }
    }

    private void getData() {
        showProgress();

        // 提交表单的格式
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "getProList")
                .add("userId", userInfo.getPk_kst_user_list())
                .add("keyWord", userInfo.getKey_word())
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {

            // Created with the callback on the thread calling getData and bound to the main
            // looper, so view updates from OkHttp's background callbacks are posted back to the UI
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
                // string() reads the whole body; a parse error or a null result, which Gson
                // returns for an empty body, is routed through onFailure so it ends in the error
                // view like a network failure.
                String JSON = response.body().string();
                ALog.json(TAG, JSON);
                //2、使用gson创建apiResponse
                Type type = new TypeToken<ApiResponse<MarketItem>>() {
                }.getType();
                final ApiResponse<MarketItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(JSON,type);
                } catch (JsonParseException e) {
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                //3、使用上面的handler更新UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any recode other than "2000" counts as a server error: its message is
                        // shown as a toast and the error view replaces the list.
                        if (!"2000".equals(apiResponse.getRecode())){
                            ToastUtil.show(getActivity(),apiResponse.getRemsg());
                            showErrorview();
                        }
                        else {
                            Recontent<MarketItem> recontent = apiResponse.getRecontent();
                            // A missing recontent, a missing list or zero items all show the empty
                            // view and leave the previous dataList untouched.
                            if (recontent == null || recontent.getRelist() == null || recontent.getRelist().size() == 0) {
                                showEmptyView();
                                return;
                            }
                            List<MarketItem> list = recontent.getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + list.size());
                            // Clearing and refilling keeps the adapter's list reference; e.g. a
                            // refresh returning 4 items after an earlier 10 leaves exactly 4 rows.
                            dataList.clear();
                            dataList.addAll(list);
                            recyclerViewAdapter.notifyDataSetChanged();
                            showContent();
                        }
                    }
                });
            }
        });
    }

    /**
     * 显示进度条
     */
    private void showProgress() {
        // Each of the four show methods sets all four views, leaving exactly one of progress,
        // list, error and empty visible, so no earlier state shows through.
        refreshView.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 显示加载成功（数据显示）的界面
     */
    private void showContent() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 显示空数据的界面
     */
    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载失败的界面
     */
    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
}
