/*
 * Shows a paged, pull-to-refresh list of the documents that the getStoreData API call returns for
 * the stored user id, and lets the user open, buy or download, favorite, share and rate each one.
 * getData is the only loader. Page 1 shows the progress view and replaces the list, and later
 * pages append to it. It is called from onActivityCreated, swipe refresh, the error view's retry,
 * the scroll listener and four local broadcasts, and all of these share currentPage and
 * isLoadingMore. Network callbacks move onto the main looper before touching views. After each
 * page, a background thread runs DocumentHelper.changeDocState over a copy of the list, then
 * mHandler redraws the adapter.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.adapter.MyDocumentFileRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.helper.DocumentHelper;
import com.teltetec.babaoti.task.CollectDocTask;
import com.teltetec.babaoti.task.DecryptFileTask;
import com.teltetec.babaoti.task.DownloadDocTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.MyAlertDialog;
import com.teltetec.babaoti.witget.RatingDialog;
import com.teltetec.babaoti.witget.ShareDialog;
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

public class MyDocumentFavoritesFragment extends Fragment implements MyDocumentFileRecyclerViewAdapter.MyDocumentViewHolder.MyOnItemClickListener, PopupMenu.OnMenuItemClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ErrorView errorView;
    private LinearLayout refreshView, emptyView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MyDocumentFileRecyclerViewAdapter recyclerViewAdapter;

    private List<DocumentItem> dataList;
    private OkHttpClient okHttpClient;
    private Gson gson;
    private PopupMenu popup;
    /**
     * Position captured when the popup opens; onMenuItemClick reads it back later and
     * bounds-checks it, because getData may have cleared or refilled dataList in between.
     */
    private int selectIndex;
    /**
     * Item chosen in openOrDownloadFile; the purchase dialog's confirm listener reads this field,
     * so it holds the item from the most recent tap.
     */
    private DocumentItem downloadDoc;
    private String filePath;
    private String uid;

    private static final String TAG = "MyDocumentFavoritesFragment";
    private static final int MSG_UPDATE_DOC_VIEW = 1;
    /**
     * Used both on the main thread (downloads, save paths) and on the background thread started by
     * getData (changeDocState).
     */
    DocumentHelper mDocumentHelper;
    /**
     * Refreshed on every scroll by onScrolled and compared with the adapter's item count once
     * scrolling goes idle.
     */
    private int lastVisibleItem = 0;
    /**
     * True means another page may be requested. The scroll listener clears it, a non-empty page
     * sets it again, and an empty later page leaves it false.
     */
    private boolean isLoadingMore = true;
    /**
     * One-based page number sent as funpage; a value of 1 also tells getData to show the progress
     * view and replace dataList rather than append.
     */
    private int currentPage = 1;

    public static MyDocumentFavoritesFragment newInstance(String arg) {
        MyDocumentFavoritesFragment fragment = new MyDocumentFavoritesFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Gson and DocumentHelper are built at construction, so they already exist before onCreate or
     * any network callback uses them.
     */
    public MyDocumentFavoritesFragment() {
        gson = new Gson();
        mDocumentHelper = new DocumentHelper();
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. It receives
     * MSG_UPDATE_DOC_VIEW from the state-sync thread in getData, so notifyDataSetChanged does not
     * run on that worker thread.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_DOC_VIEW:
                    recyclerViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk must be initialised before Hawk.get. The user id is read once here and reused by
        // every request and DocumentHelper call for the fragment's lifetime.
        Hawk.init(getActivity()).build();
        uid = Hawk.get("user_id", "");
        // A broadcast with any of these four actions reaches myBroadcastReceiver, which reloads
        // the list from page 1.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmsjyl.kaoshibang.document.clean");
        intentFilter.addAction("com.xmsjyl.kaoshibang.download");
        intentFilter.addAction("com.xmsjyl.kaoshibang.collection");
        intentFilter.addAction("com.xmsjyl.kaoshibang.rating");

        // localBroadcastManager is a field initialised at construction, so it is ready here;
        // onDestroy removes this same receiver.
        localBroadcastManager.registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // This list is the one given to the adapter. getData and the click handlers read and
        // change it by position, then call notifyDataSetChanged.
        dataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new MyDocumentFileRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts paging at page 1 and re-enables load-more. The swipe
                // spinner is stopped at once because getData shows its own progress layout for
                // page 1.
                isLoadingMore = true;
                currentPage = 1;
                getData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only once scrolling has stopped with the last row visible. For
                // example, with 10 rows and lastVisibleItem 9, 9 + 1 == 10, so page 2 is
                // requested. isLoadingMore is cleared while that page loads, and stays cleared when
                // a later page comes back empty, which stops further requests.
                if(isLoadingMore && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == recyclerViewAdapter.getItemCount()){
                    ToastUtil.show(getActivity(), getString(R.string.please_wait));
                    ALog.d("load more");
                    isLoadingMore = false;
                    currentPage++;
                    getData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because onCreateView installs a LinearLayoutManager on this
                // RecyclerView.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                // Retry after an error restarts from the first page, so the list is rebuilt rather
                // than appended to.
                currentPage = 1;
                isLoadingMore = true;
                getData();
            }
        });
        // getData needs this client, so the first load waits for onActivityCreated, which runs
        // after this method has returned.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return  rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    /**
     * Built from the application instance rather than the activity, so this field can be set
     * before the fragment is attached.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast discards paging state and reloads page 1, which replaces
            // dataList.
            currentPage = 1;
            isLoadingMore = true;
            getData();
        }
    };


    @Override
    public void onFileItemClick(View view, int position) {
        // Taps that Utility.isFastDoubleClick flags are dropped, which keeps one quick double tap
        // from starting two downloads.
        if(!Utility.isFastDoubleClick()){
            openOrDownloadFile(position);
        }
    }

    @Override
    public void onItemMoreClick(View view, int position) {
        popupMenu(view, position);
    }


    /**
     * Chooses by down_status and data_points. Status "0" with points above 0 asks to confirm the
     * cost first, status "2" opens local_file_path, and anything else downloads directly. For
     * example, "0" with 5 points shows the dialog, while "0" with 0 points downloads straight
     * away.
     */
    private void openOrDownloadFile(int index) {
        downloadDoc = dataList.get(index);
        int point = downloadDoc.getData_points();
        if(downloadDoc.getDown_status().equals("0") && point > 0){
            MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示",  "需要花费" + point + "购买该文档", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downloadDoc(downloadDoc);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else if(downloadDoc.getDown_status().equals("2")){
            openFileHandler(downloadDoc.getLocal_file_path());
        }else{
            downloadDoc(downloadDoc);
        }
    }
    private void downloadDoc(final DocumentItem doc){
        // The save path comes from uid and the item. It is captured as final so onSuccess records
        // and opens the same path the task wrote to.
        final String filePath = mDocumentHelper.getDocSavePath(uid, doc);
        DownloadDocTask downloadDocTask = new DownloadDocTask(doc, filePath, getActivity(), new DownloadDocTask.DownloadListener() {
            @Override
            public void onSuccess(DocumentItem doc) {
                // Marking the item "2" with its local path makes openOrDownloadFile take the open
                // branch on the next tap, and saveDocRecord keeps that state for later loads.
                doc.setDown_status("2");
                doc.setLocal_file_path(filePath);
                mDocumentHelper.saveDocRecord(uid, doc);
                recyclerViewAdapter.notifyDataSetChanged();
                MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示",  "文档下载完成，是否立即打开？", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openFileHandler(filePath);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailed(String mesg) {

            }
        });
        // The download runs as an asynchronous task; only onSuccess updates the item, the record
        // and the list.
        downloadDocTask.execute();
    }

    /**
     * Menu entries are changed by position: index 1 is retitled when store_status is "1", and
     * index 2 is retitled and disabled when good_status is "1". Reordering R.menu.menu_more would
     * change which entries these lines affect.
     */
    private void popupMenu(View view, int postion) {
        selectIndex = postion;
        DocumentItem documentItem = dataList.get(postion);
        popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.menu_more, popup.getMenu());
        if(documentItem.getStore_status().equals("1")){
            popup.getMenu().getItem(1).setTitle("取消收藏");
        }

        if(documentItem.getGood_status().equals("1")){
            popup.getMenu().getItem(2).setTitle("已评价");
            popup.getMenu().getItem(2).setEnabled(false);
        }
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The stored index can be out of range if the list was reloaded while the popup was
        // showing; in that case the click is ignored.
        if(selectIndex < 0 || selectIndex >= dataList.size()){
            return false;
        }
        final DocumentItem documentItem = dataList.get(selectIndex);
        if(documentItem == null){
            return false;
        }
        // Every branch falls through to return false, including the handled ones.
        switch (item.getItemId()) {
            case R.id.menu_open:
                openOrDownloadFile(selectIndex);
                break;
            case R.id.menu_star:
                new CollectDocTask(documentItem, getActivity(), new CollectDocTask.Listener() {
                    @Override
                    public void onSuccess(DocumentItem doc) {

                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
                break;
            case R.id.menu_share:
                // replaceAll takes a regular expression, so every match of the pattern .pdf, with
                // the dot matching any character, is removed from the name before it goes into the
                // share text.
                String fileName = documentItem.getData_name().replaceAll(".pdf", "");
                String shareContent = String.format("我刚刚下载了《%s》，内容特别赞，小伙伴们快来看看,考试邦下载地址：%s", fileName, "http://www.app-download.example");
                new ShareDialog(getActivity(), shareContent).show();
                break;
            case R.id.menu_rating:
                // Rating is refused only for status "0"; downloaded items and any other status
                // open the rating dialog.
                if(documentItem.getDown_status().equals("0")){
                    ToastUtil.show(getActivity(), "您还未购买，不能评分！");
                }else{
                    new RatingDialog(getActivity(), documentItem).show();
                }
                break;
            // Cancel dismisses the popup and drops the reference; popupMenu builds a new one on
            // each open.
            case R.id.menu_cancel:
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                break;
        }
        return false;
    }

    /**
     * Used both for a local copy found by openOrDownloadFile and right after a download;
     * DecryptFileTask receives the path and does the opening off this method.
     */
    public void openFileHandler(String path) {
        DecryptFileTask decryptFileTask = new DecryptFileTask(getActivity());
        decryptFileTask.execute(path);
    }

    private void getData() {
        // Only the first page swaps the screen to the progress layout, so a load-more request
        // leaves the current rows visible.
        if(currentPage == 1){
            showProgress();
        }
        // The page size is fixed at 10. The keyword is read from Hawk on every call, so each
        // reload uses its current value.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getStoreData")
                .add("userId", uid)
                .add("keyWord", Hawk.get("key_word",""))
                .add("funpage", String.valueOf(currentPage))
                .add("funsize", String.valueOf(10))
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            // OkHttp runs callbacks on its own thread, so every view change is posted here. The
            // main looper is chosen even when the fragment is detached and getActivity() returns
            // null.
            Handler handler = new Handler(getLooper());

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
                // The body is read and parsed on the OkHttp thread; only the result is handed to
                // the main looper.
                final String body = response.body().string();
                ALog.json(TAG, body);
                Type listType = new TypeToken<ApiResponse<DocumentItem>>() {
                }.getType();
                final ApiResponse<DocumentItem> apiResponse;
                try {
                    // Parse errors and a null parse result go through onFailure, so both end with
                    // showErrorview on the main thread.
                    apiResponse = gson.fromJson(body, listType);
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
                        // Only recode "2000" counts as success; any other code shows the server's
                        // remsg and then the error view.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<DocumentItem> recontent = apiResponse.getRecontent();
                            // An empty first page shows the empty view. An empty later page only
                            // stops load-more and keeps the current rows on screen.
                            if(recontent == null || recontent.getRelist() == null || recontent.getRelist().size() == 0){
                                if(currentPage == 1){
                                    showEmptyView();
                                }else{
                                    isLoadingMore = false;

                                }
                                return;
                            }
                            List<DocumentItem> list = recontent.getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + list.size());
                            // For example, page 1 with 10 rows replaces the list, and page 2 with
                            // 10 more appends them for 20 in total.
                            if (currentPage == 1) {
                                dataList.clear();
                            }
                            dataList.addAll(list);
                            isLoadingMore = true;
                            recyclerViewAdapter.notifyDataSetChanged();
                            // The background loop walks a copy of the list, so a later page
                            // appended on the main thread does not change the list it is
                            // iterating. The copy holds the same DocumentItem objects, so whatever
                            // changeDocState sets on them appears when mHandler redraws.
                            final List<DocumentItem> items = new ArrayList<>(dataList);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    for (DocumentItem item : items) {
                                        mDocumentHelper.changeDocState(uid, item);
                                    }
                                    mHandler.sendEmptyMessage(MSG_UPDATE_DOC_VIEW);
                                }
                            }.start();
                            showContent();
                        }
                    }
                });

            }
        });
    }
    /**
     * Returns the main looper whether or not the fragment is still attached to an activity.
     */
    private Looper getLooper(){
        return getActivity() == null ? Looper.getMainLooper() : getActivity().getMainLooper();
    }
    /**
     * Each of these four helpers makes exactly one of the progress, list, error and empty views
     * visible and hides the other three.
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
        // Matches the registration in onCreate, so broadcasts stop triggering getData once the
        // fragment is destroyed.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }
}
