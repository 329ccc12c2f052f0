/*
 * Loads a list of notices from the server and shows them in a RecyclerView, with exactly one of
 * four areas visible: progress, list, empty or error. onCreateView builds the views, the adapter
 * and the HTTP client; onActivityCreated makes the first request, and both swipe-to-refresh and
 * the error view's retry call getData again. getData first switches to the progress view, sends
 * the request, parses the reply on OkHttp's thread and posts the result to the main thread. A
 * reply with recode "2000" and at least one notice fills the list, any other recode shows the
 * error view, and an empty list shows the empty view.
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
import com.teltetec.babaoti.adapter.NoticeRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Notice;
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

public class NoticeFragment extends Fragment implements NoticeRecyclerViewAdapter.MyOnItemClickListener {
    private static final String TAG = "NoticeFragment";
    private NoticeRecyclerViewAdapter recyclerViewAdapter;
    /**
     * The adapter holds this same list instance, so getData refills it in place and then notifies
     * the adapter, without replacing the list.
     */
    private List<Notice> dataList;

    private LinearLayout refreshView;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private ErrorView errorView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager layoutManager;

    private Gson gson = new Gson();
    private OkHttpClient okHttpClient;

    public static NoticeFragment newInstance() {
        NoticeFragment fragment = new NoticeFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hawk.init(getActivity()).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared list layout holds the progress, error, empty and swipe-refresh areas that the
        // show methods toggle between.
        View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);

        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The list must exist before the adapter is built, because the adapter is given this
        // instance.
        dataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new NoticeRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getData switches to the progress view at once, so the swipe spinner is cleared
                // straight away and the progress area shows the load instead.
                getData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                // Retry repeats the whole load, including the progress view, in the same way as a
                // swipe.
                getData();
            }
        });
        // The client is created here, before onActivityCreated calls getData, so the first request
        // always has a client.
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
    }

    private void getData() {
        // The progress view is shown before the request is sent and stays until one of the
        // callbacks switches to the result, empty or error view.
        showProgress();
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getInfo")
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // The Handler is tied to the activity's main looper so that the posted callbacks can
            // change views from OkHttp's background thread.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure, a parse failure and a null reply all end here and
                        // show the error view with its retry action.
                        showErrorview();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                String responseBody = response.body().string();
                ALog.json(TAG, responseBody);
                Type type = new TypeToken<ApiResponse<Notice>>() {
                }.getType();
                final ApiResponse<Notice> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseBody, type);
                } catch (JsonParseException e) {
                    // Unparseable JSON is sent to onFailure, so it is shown the same way as a
                    // connection error.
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
                        // Only the recode "2000" counts as success; any other code shows the
                        // server message in a toast and switches to the error view.
                        if (!"2000".equals(apiResponse.getRecode())) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<Notice> recontent = apiResponse.getRecontent();
                            // A successful reply with a missing or empty relist shows the empty
                            // view, and the list keeps whatever it held before.
                            if (recontent != null && (recontent.getRelist() != null) && (recontent.getRelist().size() != 0)) {
                                List<Notice> relist = recontent.getRelist();
                                ALog.d(TAG, "=========recode: relist size:" + relist.size());
                                // Clearing before adding replaces the old notices, so repeated
                                // refreshes do not pile up duplicate entries.
                                dataList.clear();
                                dataList.addAll(relist);
                                recyclerViewAdapter.notifyDataSetChanged();

                                showContent();
                            } else {
                                showEmptyView();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Each of the four show methods sets one area visible and the other three gone, so exactly one
     * state is on screen.
     */
    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The list lives inside the swipe-refresh layout, so showing that layout shows the notices.
     */
    private void showContent() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Used when the server reports success but returns no notices.
     */
    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error view, whose retry listener calls getData again.
     */
    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
}
