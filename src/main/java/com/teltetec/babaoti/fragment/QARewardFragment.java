/*
 * Loads a paged list of questions for one tab type from APIUtils.BASE_URL by form POST and shows
 * it in a RecyclerView with pull-to-refresh. onCreate maps the type argument to the funName sent
 * to the server, and the catalog id comes from the stored Hawk filter, with the subject taking
 * priority over the grade. A fetch is started by onActivityCreated, setUserVisibleHint,
 * pull-to-refresh, error retry, four local broadcast actions, and scrolling to the last item,
 * which requests the next page. Each getData call numbers itself; replies are handled on the main
 * thread, and any reply that is not from the latest call is dropped. The reply then switches the
 * screen among four mutually exclusive states: progress, content, error and empty. Page 1 replaces
 * the list, later pages append, and an empty later page stops further loading.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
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
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.QAFilterActivity;
import com.teltetec.babaoti.activities.QuestionDetailActivity;
import com.teltetec.babaoti.adapter.QARecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.QuestionItem;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.itemdecoreations.SpacesItemDecoration;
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
import java.util.ArrayList;
import java.util.List;

import tr.xip.errorview.ErrorView;

public class QARewardFragment extends Fragment implements QARecyclerViewAdapter.ViewHolder.MyOnItemClickListener {
    private final static String TAG = "QARewardFragment";
    public static final int TYPE_ALL_QUESTION = 0;  //全部问题
    public static final int TYPE_ANSWERING = 1;     //待回答问题
    public static final int TYPE_ANSWERED = 2;      //已回答问题
    public static final int TYPE_HEIGHT = 3;        //最高悬赏
    public static final int TYPE_MY_QUESTION = 4;   //我的提问
    public static final int TYPE_MY_ANSWERED = 5;   //我的回答
    public static final int TYPE_MY_COLLECTION = 6; //我的收藏

    private ErrorView errorView;
    private LinearLayout emptyView;
    private LinearLayout refreshView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int lastVisibleItem = 0;
    private RecyclerView.LayoutManager layoutManager;
    private QARecyclerViewAdapter adapter;
    private List<QuestionItem> dataList;
    /**
     * True while more pages may exist. It is set false when a later page comes back empty, and set
     * true again by refresh, retry and broadcasts.
     */
    private boolean isLoadingMore = true;
    /**
     * 1-based and sent as funpage. Page 1 shows the progress view and replaces the list; higher
     * pages append.
     */
    private int currentPage = 1;
    /**
     * Counts getData calls. Only the reply to the last call is used, and no more is loaded while
     * it is awaited (isRequesting).
     */
    private int requestCount = 0;
    /**
     * Set by getData and cleared only by the handler for the latest call; while true, scrolling
     * does not ask for another page.
     */
    private boolean isRequesting = false;
    private OkHttpClient okHttpClient;
    private Gson gson = new Gson();
    /**
     * One of the TYPE_ constants, taken from the "tag" argument in onCreate.
     */
    private int type;
    /**
     * These three flags gate setUserVisibleHint. initView is set at the end of onCreateView, and
     * loadData is set after the first fetch in onActivityCreated, so a visibility change never
     * starts a second initial load.
     */
    boolean isVisible = false;
    private boolean initView = false;
    private boolean loadData = false;
    private String funName, pid;
    private int catalogId;

    private FloatingActionButton fab;

    /**
     * Bound to the application context, so broadcasts sent from other screens in the same process
     * reach this fragment for as long as it stays registered.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    /**
     * Any of the registered actions re-reads the stored filter and reloads from page 1, replacing
     * the current list.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            catalogId = getCatalogId();
            currentPage = 1;
            isLoadingMore = true;
            getData();
        }
    };

    /**
     * onCreate reads the arguments without a null check, so the fragment must be built through
     * this factory.
     */
    public static QARewardFragment newInstance(int arg) {
        QARewardFragment fragment = new QARewardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk is initialised here before getCatalogId reads it.
        Hawk.init(getActivity()).build();
        catalogId = getCatalogId();
        type = getArguments().getInt("tag");
        // Any value not listed falls back to the same function as TYPE_ALL_QUESTION.
        switch (type) {
            case TYPE_ALL_QUESTION:
                funName = "getQaList";
                break;
            case TYPE_ANSWERING://待回答
                funName = "getNoFinishQa";
                break;
            case TYPE_ANSWERED://已回答
                funName = "getFinishQa";
                break;
            case TYPE_HEIGHT://高悬赏
                funName = "getHightPointQa";
                break;
            case TYPE_MY_QUESTION://我的问题
                funName = "getMyQa";
                break;
            case TYPE_MY_ANSWERED://我的回答
                funName = "getMyAnsQa";
                break;

            case TYPE_MY_COLLECTION://我的收藏
                funName = "getMyStoreQa";
                break;
            default:
                funName = "getQaList";
                break;
        }

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, not just while the view exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmsjyl.kaoshibang.qa.catelogchange");
        filter.addAction("com.xmsjyl.kaoshibang.qa.answer");
        filter.addAction("com.xmsjyl.kaoshibang.qa.collection");
        filter.addAction("com.xmsjyl.kaoshibang.qa.answer.accept");
        localBroadcastManager.registerReceiver(myBroadcastReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qa_reward_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Asks the manager to lay out 300 extra pixels beyond the visible area, so nearby items
        // are prepared before they scroll in.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(Utility.dp2px(getActivity(), 8)));
        // The adapter holds this same list, which getData clears and appends to in place before
        // notifying; reassigning it would detach the adapter from new data.
        dataList = new ArrayList<>();
        adapter = new QARecyclerViewAdapter(getActivity(), dataList);
        recyclerView.setAdapter(adapter);
        // The request is asynchronous, so the spinner is stopped at once; for page 1 the progress
        // view shown by getData takes over.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                isLoadingMore = true;
                getData();
                //此方法用于停止刷新
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                currentPage = 1;
                isLoadingMore = true;
                getData();
            }
        });
        adapter.setOnItemClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling has stopped and the last visible
                // position is the adapter's last item. With 10 items, lastVisibleItem 9 gives 9 +
                // 1 = 10, so currentPage goes to 2.
                if (isLoadingMore && !isRequesting) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && lastVisibleItem + 1 == adapter.getItemCount()) {
                        ToastUtil.show(getActivity(), getString(R.string.please_wait));
                        ALog.d("load more");
                        currentPage++;
                        getData();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because the manager set above is a LinearLayoutManager subclass.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_qa);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen with a slide-in animation.
                Intent intent = new Intent(getActivity(), QAFilterActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.do_nothing);
            }
        });
        // Hides the button for TYPE_MY_QUESTION, TYPE_MY_ANSWERED and TYPE_MY_COLLECTION (4 to 6).
        if (type > 3) {
            fab.setVisibility(View.GONE);
        }

        // getData uses this client, so no fetch may start before onCreateView has run.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        initView = true;
        return rootView;
    }


    @Override
    public void OnItemClick(View view, int position) {
        Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
        intent.putExtra("questionitem", dataList.get(position));
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Re-reads the catalog id in case the stored filter changed since onCreate, then makes the
     * first fetch and marks it done so setUserVisibleHint will not repeat it.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        catalogId = getCatalogId();
        getData();
        loadData = true;
    }

    private void loadData() {
        getData();
    }

    //判断在那个线程更新ui
    private Looper getLooper() {
        return (getActivity() == null) ? Looper.getMainLooper() : getActivity().getMainLooper();
    }

    private void getData() {
        // Only a first-page load replaces the screen with the progress view; loading more pages
        // keeps the list visible.
        if (currentPage == 1) {
            showProgress();
        }
        ALog.d(TAG, "catalogId:" + catalogId);
        // Captured by both callbacks; a later call raises requestCount, so this call's reply is
        // then ignored.
        final int requestNo = ++requestCount;
        isRequesting = true;
        // userId and keyWord default to empty strings when Hawk holds nothing. Pages are 10 items
        // each.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("funpage", String.valueOf(currentPage))
                .add("funsize", String.valueOf(10))
                .add("catalogId", String.valueOf(catalogId))
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Created while getData runs, so the Handler targets the main looper, and every UI
            // change below runs on the main thread.
            Handler handler = new Handler(getLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestNo != requestCount) {
                            return;
                        }
                        isRequesting = false;
                        if (getActivity() != null) {
                            showErrorview();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Runs on OkHttp's background thread; string() reads the whole body and can be
                // called only once.
                String jsonString = response.body().string();
                ALog.json(TAG, jsonString);
                Type type = new TypeToken<ApiResponse<QuestionItem>>() {
                }.getType();
                final ApiResponse<QuestionItem> apiResponse;
                // Unparseable JSON is routed through onFailure, so the error view is shown on the
                // main thread.
                try {
                    apiResponse = gson.fromJson(jsonString, type);
                } catch (JsonParseException e) {
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                // Gson returns null for empty input, which is treated the same as a failed
                // request.
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestNo != requestCount) {
                            return;
                        }
                        isRequesting = false;
                        if (getActivity() != null) {
                            // "2000" is the success code; any other code shows the server's
                            // message and the error view.
                            if (!apiResponse.getRecode().equals("2000")) {
                                ToastUtil.show(getActivity(), apiResponse.getRemsg());
                                showErrorview();
                            } else {
                                Recontent<QuestionItem> recontent = apiResponse.getRecontent();
                                // Empty or missing content is handled in the else branch below
                                // instead of appending nothing.
                                if ((recontent != null) && (recontent.getRelist() != null) && (recontent.getRelist().size() != 0)) {
                                    List<QuestionItem> list = recontent.getRelist();
                                    ALog.d(TAG, "=========recode: relist size:" + list.size());
                                    if (currentPage == 1) {
                                        dataList.clear();
                                    }
                                    // Rewrites each item's content before it is added, so the
                                    // adapter never sees the raw text.
                                    changeData(list);
                                    dataList.addAll(list);
                                    adapter.notifyDataSetChanged();
                                    showContent();

                                } else {
                                    // An empty first page shows the empty view; an empty later
                                    // page only stops further loading.
                                    if (currentPage == 1) {
                                        showEmptyView();
                                    } else {
                                        isLoadingMore = false;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Each item gets a fresh URL list, which is handed to convertContent and then stored on the
     * item beside the returned content.
     */
    private void changeData(List<QuestionItem> list) {
        QuestionAnswerHelper helper = new QuestionAnswerHelper();
        for (QuestionItem item : list) {
            List<String> urls = new ArrayList<>();
            String content = helper.convertContent(item.getQa_content(), urls);
            item.setQa_content(content);
            item.setUrlList(urls);
        }
    }

    /**
     * Each of these four methods makes exactly one of the four views visible and hides the other
     * three.
     */
    private void showProgress() {
        emptyView.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent() {
        emptyView.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

    }

    private void showErrorview() {
        emptyView.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // isVisible() is the Fragment check that the fragment is added, not hidden and attached,
        // not the field of the same name. The fetch runs only once the view exists and no initial
        // load has happened.
        if (isVisible && isVisible() && initView && !loadData) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the application-wide manager would
        // keep delivering to a destroyed fragment.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Prefers the stored subject, then the stored grade, else 0. For example, subject -1 and grade
     * 7 give 7; both -1 give 0, so the result is never -1.
     */
    private int getCatalogId() {
        int id = Hawk.get("qa_filter_subject", -1);
        if (id == -1) {
            id = Hawk.get("qa_filter_grade", -1);
            if (id == -1) {
                id = 0;
            }
        }
        return id;
    }
}
