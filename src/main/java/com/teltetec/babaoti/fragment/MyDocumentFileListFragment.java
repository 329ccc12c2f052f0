/*
 * Shows a paged list of documents found by a search key, fetched from the server ten at a time,
 * and lets the user open, buy and download, rate, share or star each one. getData posts a form
 * request with the current page and key; OkHttp parses the reply on a worker thread and posts it
 * to the main looper, where it replaces or extends dataList, the list the adapter shows.
 * Swipe-refresh, the error view's retry and two local broadcasts each reset paging to page 1 and
 * call getData, while stopping a scroll on the last row asks for the next page. After each page, a
 * background thread passes every listed item to DocumentHelper.changeDocState and then has
 * mHandler redraw the list. Item clicks go through openOrDownloadFile, which opens a downloaded
 * copy through DecryptFileTask or runs DownloadDocTask first.
 */
package com.teltetec.babaoti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.teltetec.babaoti.util.StringUtils;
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

/**
 * Listens both to the adapter's row clicks and to the popup menu, so the row chosen for the menu
 * is passed between them through selectIndex.
 */
public class MyDocumentFileListFragment extends Fragment implements MyDocumentFileRecyclerViewAdapter.MyDocumentViewHolder.MyOnItemClickListener, PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "MyDocumentFileListFragment";
    /**
     * The only message mHandler acts on, sent once the background state pass in getData has
     * finished.
     */
    private static final int MSG_UPDATE_DOC_VIEW = 1;

    private LinearLayout refreshView;
    private LinearLayout emptyView;
    private ErrorView errorView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Position of the last visible row, refreshed on every scroll and compared with the adapter's
     * item count when scrolling stops.
     */
    private int lastVisibleItem = 0;
    /**
     * Gates next-page loading: cleared while a next-page request is out or after a later page
     * comes back empty, set again on every reset to page 1 and whenever a page arrives with items.
     */
    private boolean isLoadingMore = true;
    /**
     * Sent as funpage, starting at 1; a page-1 reply replaces dataList and later pages are
     * appended to it.
     */
    private int currentPage = 1;
    /** Counts getData calls. Only the reply to the last call is used. */
    private int requestCount = 0;
    /**
     * Sent as dataName; getData returns without a request while it is null or empty. Read from the
     * arguments in onCreate and replaced by each broadcast.
     */
    private String key;

    private RecyclerView.LayoutManager layoutManager;
    private MyDocumentFileRecyclerViewAdapter recyclerViewAdapter;
    private List<DocumentItem> dataList;
    private OkHttpClient okHttpClient;

    private Gson gson = new Gson();

    /**
     * Read from Hawk under user_id with an empty default; sent with each request and used for save
     * paths and download records.
     */
    private String uid;

    /**
     * Row whose more button opened the popup; onMenuItemClick checks it against the list size
     * again, since the list can be reloaded while the menu is open.
     */
    private int selectIndex;

    private PopupMenu popup;

    /**
     * Read by the buy dialog's confirm callback when it is clicked, not when the dialog is built.
     */
    private DocumentItem downloadDoc;
    private String filePath;

    /**
     * Used on the main thread for save paths and records, and on the background thread started in
     * getData for changeDocState.
     */
    DocumentHelper mDocumentHelper = new DocumentHelper();

    /**
     * Bound to the looper of the thread that creates the fragment; it redraws the whole list after
     * the background pass in getData.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_DOC_VIEW:
                    recyclerViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Taken from the application instance rather than the activity, so the same manager serves the
     * register in onCreate and the unregister in onDestroy.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    /**
     * Both registered actions take the same path: the new key comes from the intent's key extra
     * and the list reloads from page 1.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            key = intent.getStringExtra("key");
            currentPage = 1;
            isLoadingMore = true;
            getData();
        }
    };

    /**
     * Puts the key in the arguments bundle, from which onCreate reads it back, also when the
     * system recreates the fragment.
     */
    public static MyDocumentFileListFragment newInstance(String key) {

        MyDocumentFileListFragment fragment = new MyDocumentFileListFragment();
        Bundle b = new Bundle();
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk is initialised before the user_id read here and the key_word read in getData.
        Hawk.init(getActivity()).build();
        key = getArguments().getString("key");
        uid = Hawk.get("user_id", "");

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        //清空记录
        intentFilter.addAction("com.xmsjyl.kaoshibang.document.clean");
        //搜索
        intentFilter.addAction("com.xmsjyl.kaoshibang.search");
        // Stays registered until onDestroy.
        localBroadcastManager.registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // After this, dataList is only cleared or appended to, never reassigned.
        dataList = new ArrayList<DocumentItem>();

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new MyDocumentFileRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);

        // The spinner is turned off right after getData starts; because the page is 1, getData
        // shows the progress view instead.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadingMore = true;
                currentPage = 1;
                getData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page only once scrolling stops on the last row. For example, with
                // 10 rows, lastVisibleItem 9 gives 9 + 1 == 10. Paging stays off until that page
                // arrives.
                if (isLoadingMore && (newState == RecyclerView.SCROLL_STATE_IDLE) && (lastVisibleItem + 1 == recyclerViewAdapter.getItemCount())) {
                    ToastUtil.show(getActivity(), getString(R.string.please_wait));
                    ALog.d("load more");
                    // The page number is raised before getData reads it, and since it is no longer
                    // 1, showProgress is skipped and the list stays visible while the page loads.
                    isLoadingMore = false;
                    currentPage++;
                    getData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because onCreateView installs a LinearLayoutManager.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });

        // Retry reloads from page 1, so a failed later page restarts the whole list.
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                currentPage = 1;
                isLoadingMore = true;
                getData();
            }
        });

        // getData uses this client and the views above, so the first load waits until
        // onActivityCreated.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    @Override
    public void onFileItemClick(View view, int position) {
        // Taps for which Utility.isFastDoubleClick returns true are dropped.
        if (!Utility.isFastDoubleClick()) {
            openOrDownloadFile(position);
        }
    }

    @Override
    public void onItemMoreClick(View view, int position) {
        popupMenu(view, position);
    }

    private void popupMenu(View view, int postion) {
        // Saved so the menu callback, which only receives the MenuItem, knows which row it acts
        // on.
        selectIndex = postion;

        DocumentItem documentItem = dataList.get(postion);
        //创建弹出式菜单对象
        popup = new PopupMenu(getActivity(), view);//第二个参数是绑定的那个view
        popup.setOnMenuItemClickListener(this);
        //获取菜单填充器
        MenuInflater inflater = popup.getMenuInflater();
        //填充菜单
        inflater.inflate(R.menu.menu_more, popup.getMenu());
        // Indices 1 and 2 depend on the item order in R.menu.menu_more; reordering that menu
        // retitles the wrong entries.
        if (documentItem.getStore_status().equals("1")) {
            popup.getMenu().getItem(1).setTitle("取消收藏");
        }
        // A rated document gets a different title on the rating entry, and that entry is disabled.
        if (documentItem.getGood_status().equals("1")) {
            popup.getMenu().getItem(2).setTitle("已评价");
            popup.getMenu().getItem(2).setEnabled(false);
        }
        //显示(这一行代码不要忘记了)
        popup.show();
    }

    /**
     * Every branch returns false, telling PopupMenu the click was not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectIndex < 0 || selectIndex >= dataList.size())
            return false;

        DocumentItem documentItem = dataList.get(selectIndex);
        if (documentItem == null)
            return false;

        switch (item.getItemId()) {
            case R.id.menu_open:
                openOrDownloadFile(selectIndex);
                break;

            case R.id.menu_cancel:
                // Only the cancel entry dismisses the menu itself and drops the reference.
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                break;

            case R.id.menu_star:
                // Stars or unstars the selected item in CollectDocTask; both callbacks do nothing
                // here.
                new CollectDocTask(documentItem, getActivity(), new CollectDocTask.Listener() {
                    @Override
                    public void onSuccess(DocumentItem doc) {

                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
                break;

            case R.id.menu_rating:
                // Status "0" is the unbought state that openOrDownloadFile offers to buy, so
                // rating is refused with a toast.
                if (documentItem.getDown_status().equals("0")) {
                    ToastUtil.show(getActivity(), "您还未购买，不能评分！");
                    return false;
                }
                RatingDialog ratingDialog = new RatingDialog(getActivity(), documentItem);
                ratingDialog.show();
                break;

            case R.id.menu_share:
                // The name without its .pdf suffix goes into the share text.
                String fileName = documentItem.getData_name().replaceAll(".pdf", "");
                String content = String.format("我刚刚下载了《%s》，内容特别赞，小伙伴们快来看看,考试邦下载地址：%s", fileName, "http://www.download.example");
                ShareDialog shareDialog = new ShareDialog(getActivity(), content);
                shareDialog.show();
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Branches on down_status: "0" buys, downloading at once when points are zero or below and
     * otherwise after a confirm dialog; "2" opens the saved copy; any other value downloads again.
     * For example, status "0" with 5 points shows the 5-point dialog and downloads only on
     * confirm.
     */
    private void openOrDownloadFile(int index) {
        downloadDoc = dataList.get(index);
        int point = downloadDoc.getData_points();

        if (downloadDoc.getDown_status().equals("0")) {
            if (point <= 0) {
                downloadDoc(downloadDoc);
            } else {
                MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "需要花费" + point + "购买该文档", "确定", "取消", new DialogInterface.OnClickListener() {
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
            }
        } else if (downloadDoc.getDown_status().equals("2")) {
            openFileHandler(downloadDoc.getLocal_file_path());
        } else {
            downloadDoc(downloadDoc);
        }
    }

    private void downloadDoc(final DocumentItem doc) {
        // Each download keeps its own path, read by the success callback and the open dialog.
        final String filePath = mDocumentHelper.getDocSavePath(uid, doc);
        new DownloadDocTask(doc, filePath, getActivity(), new DownloadDocTask.DownloadListener() {
            @Override
            public void onSuccess(DocumentItem doc) {
                // Marking the item "2" with its local path and saving the record sends the next
                // click on it down the open branch of openOrDownloadFile.
                doc.setDown_status("2");
                doc.setLocal_file_path(filePath);
                mDocumentHelper.saveDocRecord(uid, doc);
                recyclerViewAdapter.notifyDataSetChanged();
                MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "文档下载完成，是否立即打开？", "确定", "取消", new DialogInterface.OnClickListener() {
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
        }).execute();
    }

    /**
     * The file name is derived only for the log; DecryptFileTask receives the full path. For
     * "a/b/c.pdf", split gives three parts and fileName is "c.pdf".
     */
    public void openFileHandler(String path) {
        ALog.d(TAG, "open pdf file!");
        String[] strArray = path.split("/");
        int strLen = strArray.length;
        String fileName = strArray[strLen - 1];
        ALog.d(TAG, "fileName is " + fileName);
        new DecryptFileTask(getActivity()).execute(path);
    }

    private void getData() {
        if (StringUtils.isNullOrEmpty(key)) return;
        // Only page 1 switches to the progress view; appending a page keeps the list on screen.
        if (currentPage == 1) showProgress();
        // Captured per call and compared with requestCount in both callbacks, so a slow reply from
        // an earlier search or page can't overwrite newer results.
        final int requestNo = ++requestCount;

        // Page size is fixed at 10, and keyWord is read from Hawk afresh on each request.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getSearchData")
                .add("userId", uid)
                .add("keyWord", Hawk.get("key_word", ""))
                .add("dataName", key)
                .add("funpage", String.valueOf(currentPage))
                .add("funsize", String.valueOf(10))
                .build();

        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            // OkHttp calls back on a worker thread, so all view and list changes are posted
            // through this main-looper handler.
            Handler handler = new Handler(getLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestNo != requestCount) return;
                        showErrorview();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {

                String retString = response.body().string();
                ALog.json(TAG, retString);
                Type type = new TypeToken<ApiResponse<DocumentItem>>() {
                }.getType();
                final ApiResponse<DocumentItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(retString, type);
                } catch (JsonParseException e) {
                    // Parse errors and a null result go through onFailure, so they show the error
                    // view under the same requestNo check.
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
                        if (requestNo != requestCount) return;
                        // recode "2000" is the success code; any other code shows remsg as a toast
                        // and the error view.
                        if (apiResponse.getRecode().equals("2000")) {
                            Recontent<DocumentItem> itemRecontent = apiResponse.getRecontent();
                            if (itemRecontent == null || itemRecontent.getRelist() == null || itemRecontent.getRelist().size() == 0) {
                                // An empty page shows the empty view on page 1; on a later page
                                // paging stays off, so further scrolling requests nothing more.
                                if (currentPage == 1) {
                                    showEmptyView();
                                } else {
                                    isLoadingMore = false;
                                }
                            } else {
                                List<DocumentItem> tmpList = itemRecontent.getRelist();
                                ALog.d(TAG, "=========recode: relist size:" + tmpList.size());
                                if (currentPage == 1) {
                                    dataList.clear();
                                }
                                dataList.addAll(tmpList);
                                isLoadingMore = true;
                                recyclerViewAdapter.notifyDataSetChanged();
                                // The background thread works on a copy, so reloads on the main
                                // thread don't change the list it iterates.
                                final List<DocumentItem> items = new ArrayList<>(dataList);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        for (DocumentItem item : items) {
                                            mDocumentHelper.changeDocState(uid, item);
                                        }
                                        // Sent after every item is processed, so the list redraws
                                        // once per page with the updated states.
                                        mHandler.sendEmptyMessage(MSG_UPDATE_DOC_VIEW);
                                    }
                                }.start();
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

    private Looper getLooper() {
        // Both choices give the main looper; the fallback covers a callback arriving after the
        // fragment has detached.
        return getActivity() == null ? Looper.getMainLooper() : getActivity().getMainLooper();
    }

    /**
     * Each show method makes exactly one of the four views visible: progress, list, empty or
     * error.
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
        // Balances the registration in onCreate.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }
}
