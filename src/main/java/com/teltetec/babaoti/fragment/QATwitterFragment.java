/*
 * Shows the paged list of replies to one question and keeps it current. Every load goes through
 * getCommentData, which posts funName getQaConList to APIUtils.BASE_URL asking for ten items per
 * page. Loads start from onActivityCreated, swipe refresh, the error view's retry, scrolling to
 * the last row, and local broadcasts for four answer, applaud, collection and accept actions. Page
 * 1 replaces the list and later pages append to it. The fields currentPage, isLoadingMore,
 * requestCount and isRequesting tie these triggers together, and each reply is handled on the main
 * looper, where one of the show* methods picks the visible panel.
 */
package com.teltetec.babaoti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.teltetec.babaoti.adapter.QuestionDetailViewAdapter;
import com.teltetec.babaoti.beans.AnswerItem;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.QuestionItem;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.itemdecoreations.SpacesItemDecoration;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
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

/**
 * 问答区回复列表.
 */
public class QATwitterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "QATwitterFragment";

    /**
     * refreshView, emptyView, errorView and swipeRefreshLayout are switched by the show* methods,
     * each of which leaves exactly one of the four visible.
     */
    private LinearLayout refreshView;
    private LinearLayout emptyView;
    private ErrorView errorView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private QuestionDetailViewAdapter adapter;

    /**
     * The same list is handed to the adapter's constructor, and the reply handler clears or
     * extends it before calling notifyDataSetChanged.
     */
    private List<AnswerItem> commentList;

    /**
     * Updated on every scroll in onScrolled and compared with the adapter's item count to tell
     * when the end of the list has been reached.
     */
    private int lastVisibleItem = 0;
    /**
     * True while later pages may still exist; set false when a page after the first comes back
     * empty, and reset to true by every reload from page 1.
     */
    private boolean isLoadingMore = true;
    /**
     * One-based page index, sent as funpage; page 1 means a full reload that replaces commentList.
     */
    private int currentPage = 1;
    /**
     * Counts getCommentData calls. Only the reply to the last call is used, and no more is loaded
     * while it is awaited (isRequesting).
     */
    private int requestCount = 0;
    private boolean isRequesting = false;


    private OkHttpClient okHttpClient;

    private Gson gson = new Gson();
    private QuestionItem question;

    /**
     * Built from the application instance, so it can be created at field initialisation, before
     * the fragment is attached.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    private QuestionAnswerHelper helper;

    /**
     * Any of the four registered actions reloads the list from page 1 and re-enables load-more.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentPage = 1;
            isLoadingMore = true;
            getCommentData();
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     */
    public static QATwitterFragment newInstance(QuestionItem arg) {
        // The question is stored under "arg" and read back in onCreate, so instances need to come
        // from this method for getCommentData to have a question.
        QATwitterFragment fragment = new QATwitterFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg", arg);
        fragment.setArguments(args);
        return fragment;
    }

    public QATwitterFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request and the adapter both use this question; getCommentData calls
        // question.getId(), so it has to be present.
        question = (QuestionItem) getArguments().getParcelable("arg");

        // Hawk is initialised here because getCommentData reads user_id and key_word from it.
        Hawk.init(getActivity()).build();
        helper = new QuestionAnswerHelper();

        //receiver
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.xmsjyl.kaoshibang.qa.answer.applaud");
        myFilter.addAction("com.xmsjyl.kaoshibang.qa.answer");
        myFilter.addAction("com.xmsjyl.kaoshibang.qa.collection");
        myFilter.addAction("com.xmsjyl.kaoshibang.qa.answer.accept");
        localBroadcastManager.registerReceiver(myBroadcastReceiver, myFilter);
    }


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qa_detail_layout, container, false);
        refreshView = (LinearLayout) view.findViewById(R.id.refresh_layout);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyview);
        errorView = (ErrorView) view.findViewById(R.id.error_view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);

        commentList = new ArrayList<>();
        adapter = new QuestionDetailViewAdapter(getActivity(), commentList, question);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // getExtraLayoutSpace returns 300 pixels, so rows just beyond the screen are laid out
        // ahead of time.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(Utility.dp2px(getActivity(), 8)));
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                isLoadingMore = true;
                getCommentData();
                // The spinner is hidden as soon as the request is queued; page 1 loads show
                // refreshView through showProgress instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                currentPage = 1;
                isLoadingMore = true;
                getCommentData();
            }
        });

        //加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load-more needs more pages expected, no request waiting, and a stopped scroll
                // whose last visible row is the final item, for example lastVisibleItem 9 while
                // the adapter reports 10 items.
                if (isLoadingMore && !isRequesting
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == adapter.getItemCount()) {
                    ToastUtil.show(getActivity(), getString(R.string.please_wait));
                    ALog.d("load more");
                    // The page number is advanced before the request, so the reply handler's
                    // currentPage checks see the new page.
                    currentPage++;
                    getCommentData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because the layout manager set on this view is a
                // LinearLayoutManager subclass.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });


        // Created here because getCommentData needs it and the first call comes later, from
        // onActivityCreated.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCommentData();
    }


    private void getCommentData() {
        // Only a full reload swaps in the progress panel; load-more keeps the list visible while
        // it waits.
        if(currentPage == 1)
        showProgress();
        // requestNo stays fixed for this call, while requestCount moves on with every later call,
        // which is how stale replies are told apart.
        final int requestNo = ++requestCount;
        isRequesting = true;

        // userId and keyWord default to empty strings when Hawk holds nothing; funsize fixes the
        // page size at 10.
        RequestBody formBody = new FormEncodingBuilder()
                .add("funName", "getQaConList")
                .add("qaId", StringUtils.getNoNullString(String.valueOf(question.getId())))
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("funpage", StringUtils.getNoNullString(String.valueOf(currentPage)))
                .add("funsize", StringUtils.getNoNullString(String.valueOf(10)))
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // getLooper falls back to the process main looper when the fragment is detached, so
            // the handler still posts to the main thread.
            Handler handler = new Handler(getLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a refresh starts call 3 while load-more call 2 is still
                        // running; call 2's failure is dropped, and isRequesting stays true until
                        // call 3 settles.
                        if (requestNo != requestCount) {
                            return;
                        }
                        isRequesting = false;
                        showErrorview();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read and parsed on OkHttp's worker thread; only the work that
                // touches views and fields is posted to the handler.
                String responseStr = response.body().string();
                ALog.json(TAG, responseStr);
                Type type = new TypeToken<ApiResponse<AnswerItem>>(){}.getType();
                final ApiResponse<AnswerItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseStr, type);
                } catch (JsonParseException e) {
                    // A malformed body takes the failure path, so it too passes the stale check
                    // and ends on the error view.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                // Gson yields null for an empty body, which is reported as a failure too.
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
                        // "2000" is the success code; any other code shows the server's remsg and
                        // the error view, leaving the list and page number as they were.
                        if (apiResponse.getRecode().equals("2000")) {
                            final Recontent<AnswerItem> recontent = apiResponse.getRecontent();
                            if (recontent != null && recontent.getRelist() != null && recontent.getRelist().size() != 0) {
                                List<AnswerItem> list = recontent.getRelist();
                                // The content is rewritten before the items enter commentList, so
                                // the adapter only ever sees converted items.
                                changeData(list);

                                // Clearing only on page 1 makes refreshes replace the list and
                                // later pages append to it.
                                if(currentPage == 1) commentList.clear();
                                commentList.addAll(list);
                                adapter.notifyDataSetChanged();
                                ALog.d(TAG, "=========recode: relist size:" + list.size());
                                showContent();
                            }else{
                                // An empty page 1 still shows the list area, with no replies. An
                                // empty later page only stops further load-more attempts.
                                if(currentPage == 1) {
                                    commentList.clear();
                                    adapter.notifyDataSetChanged();
                                    showContent();
                                } else
                                isLoadingMore = false;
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
     * Used while the fragment may be detached, when getActivity() is null.
     */
    private Looper getLooper(){
        if(getActivity() == null){
            return Looper.getMainLooper();
        }
        return getActivity().getMainLooper();
    }

    /**
     * For each item, a fresh URL list is passed to convertContent together with the item's
     * content, and both the returned text and that list are stored back on the item.
     */
    private void changeData(List<AnswerItem> list) {
        QuestionAnswerHelper helper = new QuestionAnswerHelper();
        for(AnswerItem item : list){
            List<String> urls = new ArrayList<>();
            String content = helper.convertContent(item.getContent(), urls);
            item.setContent(content);
            item.setUrlList(urls);
        }
    }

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
    public void onClick(View view) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver never outlives the fragment.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }
}
