/*
 * Shows the signed-in user's downloaded documents as a paged list fetched from the server, and
 * lets the user open, buy, download, collect, rate or share each one. Every load goes through
 * getData, which posts funName getDownData with ten items per page. Activity creation, swipe
 * refresh, error retry, four local broadcasts and reaching the list's end all call it after
 * setting currentPage and isLoadingMore. Page 1 replaces dataList and later pages append to it,
 * then a background thread runs DocumentHelper.changeDocState on a snapshot and mHandler redraws
 * the adapter. Row taps and the popup menu share dataList, selectIndex and downloadDoc to decide
 * what to open, download or change.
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
 * Implements both listener interfaces so adapter row clicks and popup menu choices all arrive at
 * this fragment.
 */
public class MyDocumentDownloadFragment extends Fragment implements MyDocumentFileRecyclerViewAdapter.MyDocumentViewHolder.MyOnItemClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "MyDocumentDownloadFragment";
    /**
     * The adapter is built on this same list instance, so every change to it must be followed by
     * notifyDataSetChanged to keep the rows in step.
     */
    private List<DocumentItem> dataList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private ErrorView errorView;
    private LinearLayout refreshView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Adapter position of the last visible row, updated only while isLoadingMore is true and
     * compared to the item count when scrolling stops.
     */
    private int lastVisibleItem = 0;
    /**
     * True means another page may be requested. A load-more request sets it false, a non-empty
     * page sets it true again, and an empty later page leaves it false, so paging stays off until
     * refresh, retry or a broadcast resets it.
     */
    private boolean isLoadingMore = true;
    /**
     * One-based page sent as funpage. Page 1 shows the progress view and clears dataList before
     * adding results.
     */
    private int currentPage = 1;
    private Gson gson = new Gson();
    private MyDocumentFileRecyclerViewAdapter recyclerViewAdapter;
    private String uid;
    /**
     * The confirm dialog in openOrDownloadFile reads this field when its button is pressed, so it
     * downloads whichever item was last assigned here.
     */
    private DocumentItem downloadDoc;
    private PopupMenu popup;
    /**
     * Position chosen in popupMenu. onMenuItemClick checks it against dataList's current size,
     * because the list can be reloaded while the menu is open.
     */
    private int selectIndex;
    private String filePath;
    private OkHttpClient okHttpClient;
    private static final int MSG_UPDATE_DOC_VIEW = 1;
    DocumentHelper mDocumentHelper = new DocumentHelper();
    /**
     * A Handler built with no looper argument is bound to the thread that constructs the fragment.
     * The state-update thread in getData sends MSG_UPDATE_DOC_VIEW here so the adapter is redrawn
     * on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_DOC_VIEW:
                    recyclerViewAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    //广播接收者
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    /**
     * Any of the four actions registered in onCreate resets paging to page 1 and reloads the whole
     * list.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d("myBroadcastReceiver", "currentPage=" + currentPage);
            currentPage = 1;
            isLoadingMore = true;
            getData();
        }
    };

    /**
     * Returns a fragment with an empty argument bundle. The search keyword used by getData comes
     * from the key_word entry in Hawk.
     */
    public static MyDocumentDownloadFragment newInstance(String searchKey) {
        MyDocumentDownloadFragment fragment = new MyDocumentDownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册本地广播监听
        Hawk.init(getActivity()).build();
        // Hawk is initialised just above, before this read. uid is read once here and then used in
        // every request and every DocumentHelper call.
        uid = Hawk.get("user_id");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmsjyl.kaoshibang.document.clean");
        intentFilter.addAction("com.xmsjyl.kaoshibang.download");
        intentFilter.addAction("com.xmsjyl.kaoshibang.collection");
        intentFilter.addAction("com.xmsjyl.kaoshibang.rating");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the fragment, not just its view.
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
        // A fresh list is made each time the view is created, and the adapter below is bound to
        // it.
        dataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new MyDocumentFileRecyclerViewAdapter(dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);
        //设置swipeFreshLayout刷新监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off right after getData starts, because getData is
                // asynchronous and page 1 shows its own progress view through showProgress.
                ALog.d("swipeRefreshLayout", "currentPage=" + currentPage);
                isLoadingMore = true;
                currentPage = 1;
                getData();
                //刷新结束
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        //设置recycleView滚动监听，刷新和加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks are skipped while a page request is pending, so a second stop at the end
                // cannot request the same page twice.
                if (isLoadingMore) {
                    ALog.d("onScrollStateChanged", "lastVisibleItem=" + lastVisibleItem + "ItemCount=" + recyclerViewAdapter.getItemCount());
                    // Loading more fires only when scrolling stops with the last adapter position
                    // visible. For example, with 10 items and lastVisibleItem 9, 9 + 1 == 10, so
                    // currentPage goes to 2 and the next page is requested. Paging stays off until
                    // that page arrives.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == recyclerViewAdapter.getItemCount()) {
                        ToastUtil.show(getActivity(), getString(R.string.please_wait));
                        ALog.d("load more");
                        isLoadingMore = false;
                        currentPage++;
                        getData();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isLoadingMore) {
                    // The cast holds because onCreateView installs a LinearLayoutManager on this
                    // RecyclerView.
                    lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                }
            }
        });
        // Retry restarts from page 1 and re-enables paging, the same reset used by refresh and the
        // broadcast receiver.
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                ALog.d("setOnRetryListener", "currentPage=" + currentPage);
                currentPage = 1;
                isLoadingMore = true;
                getData();
            }
        });
        // getData needs this client and the views found above. The first load therefore runs in
        // onActivityCreated, after this method has returned.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    @Override
    public void onFileItemClick(View view, int postion) {
        // Utility.isFastDoubleClick filters rapid repeated taps, so one tap does not start two
        // downloads or two dialogs.
        if (!Utility.isFastDoubleClick()) {
            openOrDownloadFile(postion);
        }
    }

    @Override
    public void onItemMoreClick(View view, int postion) {
        popupMenu(view, postion);
    }

    private void popupMenu(View view, int postion) {
        // Menu items are addressed by index, so index 1 must stay the collect entry and index 2
        // the rating entry in R.menu.menu_more. Store_status "1" retitles collect to cancel
        // collection, and Good_status "1" marks rating as already done and disables it.
        selectIndex = postion;
        final DocumentItem documentItem = dataList.get(selectIndex);
        popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.menu_more, popup.getMenu());
        //如果当前文档已收藏，则显示取消收藏
        if (documentItem.getStore_status().equals("1")) {
            popup.getMenu().getItem(1).setTitle("取消收藏");
        }
        if (documentItem.getGood_status().equals("1")) {
            popup.getMenu().getItem(2).setTitle("已评价");
            popup.getMenu().getItem(2).setEnabled(false);
        }
        popup.show();
    }

    /**
     * 判断文档下载状态
     */
    private void openOrDownloadFile(int postion) {
        // Down_status "0" with a positive point cost asks the user to confirm first. Status "2"
        // opens the saved local file, and any other case downloads straight away. For example,
        // status "0" with 5 points shows a prompt asking to spend 5 to buy the document, while
        // status "0" with 0 points downloads without asking.
        downloadDoc = dataList.get(postion);
        final int point = downloadDoc.getData_points();
        if (downloadDoc.getDown_status().equals("0") && point > 0) {
            MyAlertDialog alertDialog = new MyAlertDialog(getActivity(), "提示", "需要花费" + point + "购买该文档", "确定", "取消", new DialogInterface.OnClickListener() {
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
            alertDialog.show();
        } else if (downloadDoc.getDown_status().equals("2")) {
            openFileHandler(downloadDoc.getLocal_file_path());
        } else {
            downloadDoc(downloadDoc);
        }
    }

    private void downloadDoc(DocumentItem doc) {
        // Each download keeps its own path, read later by the success callback and its dialog.
        final String filePath = mDocumentHelper.getDocSavePath(uid, doc);
        // On success the item is marked status "2" with its local path, recorded through
        // DocumentHelper and redrawn. The user is then offered to open the file at once.
        new DownloadDocTask(doc, filePath, getActivity(), new DownloadDocTask.DownloadListener() {
            @Override
            public void onSuccess(DocumentItem doc) {
                // Status "2" is what sends the next tap on this row to openFileHandler instead of
                // downloading again.
                doc.setDown_status("2");
                doc.setLocal_file_path(filePath);
                mDocumentHelper.saveDocRecord(uid, doc);
                recyclerViewAdapter.notifyDataSetChanged();
                MyAlertDialog alertDialog = new MyAlertDialog(getActivity(), "提示", "文档下载完成，是否立即打开？", "确定", "取消", new DialogInterface.OnClickListener() {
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
                alertDialog.show();
            }

            @Override
            public void onFailed(String mesg) {
            }
        }).execute();
    }

    /**
     * 解密并打开本地文档
     */
    public void openFileHandler(String filePath) {
        // Stored files are decrypted by DecryptFileTask before they are opened, so this path must
        // be one that was saved by downloadDoc.
        new DecryptFileTask(getActivity()).execute(filePath);
    }

    private void getData() {
        // Only the first page swaps in the full-screen progress view. Later pages load while the
        // current list stays visible.
        if (currentPage == 1) {
            showProgress();
        }
        String url = APIUtils.BASE_URL;
        // funpage carries currentPage and funsize is fixed at 10, so page n asks for the nth block
        // of ten downloads for this user and keyword.
        RequestBody body = new FormEncodingBuilder().add("funName", "getDownData")
                .add("userId", uid).add("keyWord", Hawk.get("key_word", ""))
                .add("funpage", String.valueOf(currentPage)).add("funsize", String.valueOf(10)).build();
        Request request = new Request.Builder().url(url).post(body).build();
        // OkHttp runs these callbacks off the main thread, so every view change below is posted
        // through the handler.
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            // getLooper falls back to the main looper when the fragment is detached from its
            // activity, so the handler always has a looper.
            android.os.Handler handler = new android.os.Handler(getLooper());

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
                String json = response.body().string();
                ALog.json(TAG, json);
                Type type = new TypeToken<ApiResponse<DocumentItem>>() {
                }.getType();
                final ApiResponse<DocumentItem> apiResponse;
                try {
                    // A JSON syntax error and a null result both go through onFailure, so either
                    // one ends in the error view like a network failure.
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
                        ALog.e(TAG, "apiResponse.getRecode()/" + apiResponse.getRecode());
                        // Recode "2000" means success. Any other code shows the server's remsg in
                        // a toast and switches to the error view.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            final Recontent<DocumentItem> recontent = apiResponse.getRecontent();
                            if (recontent != null && recontent.getRelist() != null &&
                                    recontent.getRelist().size() != 0) {
                                List<DocumentItem> list = recontent.getRelist();
                                // Page 1 replaces the list and later pages append to it. This is
                                // why refresh, retry and broadcasts all set currentPage to 1
                                // first.
                                if (currentPage == 1) {
                                    dataList.clear();
                                }
                                dataList.addAll(list);
                                // A non-empty page re-enables paging for the next time the user
                                // scrolls to the end.
                                isLoadingMore = true;
                                recyclerViewAdapter.notifyDataSetChanged();
                                //改变文档状态为已下载
                                final List<DocumentItem> items = new ArrayList<>(dataList);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        for (DocumentItem doc:items) {
                                            mDocumentHelper.changeDocState(uid, doc);
                                        }
                                        // Sent once all items are processed, so the list is
                                        // redrawn with each item's updated state.
                                        mHandler.sendEmptyMessage(MSG_UPDATE_DOC_VIEW);
                                    }
                                }.start();

                                // Shown right after the page arrives, without waiting for the
                                // state thread. Rows may redraw a second time when
                                // MSG_UPDATE_DOC_VIEW is handled.
                                showContent();
                            } else {
                                //没有返回数据
                                if (currentPage == 1) {
                                    // 在第一页给用户显示什么都没有的页面
                                    showEmptyView();
                                } else {
                                    // 不是第一页的情况下，把是否更多设为false
                                    isLoadingMore = false;
                                }
                            }
                        }
                    }
                });
            }
        });

    }

    private Looper getLooper() {
        // Returns the activity's main looper when attached and the process main looper otherwise.
        return getActivity() == null ? Looper.getMainLooper() : getActivity().getMainLooper();
    }

    /**
     * 显示数据加载中的界面
     */
    private void showProgress() {
        // Each of the four show methods makes exactly one of refreshView, swipeRefreshLayout,
        // errorView and emptyView visible, so the screen is always in one state.
        refreshView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

    }

    /**
     * 显示数据加载完后的正常界面
     */
    private void showContent() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

    }

    /**
     * 显示数据返回为空时候的空白提示界面
     */
    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

    }

    /**
     * 显示网络连接异常时加载错误的界面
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
        // Pairs with registerReceiver in onCreate. Without it the LocalBroadcastManager would keep
        // a reference to this fragment.
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        // Checks the index against the current list, because a reload can shrink dataList after
        // the menu was opened.
        if (selectIndex >=0 && selectIndex < dataList.size()) {
            final DocumentItem documentItem = dataList.get(selectIndex);
            if (documentItem != null) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_open:
                        openOrDownloadFile(selectIndex);
                        break;
                    case R.id.menu_star:
                        // Both callbacks are empty, so this row's collect state in the list
                        // changes only when the list is reloaded.
                        CollectDocTask collectDocTask = new CollectDocTask(documentItem, getActivity(), new CollectDocTask.Listener() {
                            @Override
                            public void onSuccess(DocumentItem doc) {
                            }
                            @Override
                            public void onFailed(String mesg) {

                            }
                        });
                        collectDocTask.execute();
                        break;
                    case R.id.menu_rating:
                        // Down_status "0" means not yet bought, so rating is refused with a toast.
                        // Statuses "1", "2" or any other value open RatingDialog.
                        if (documentItem.getDown_status().equals("0")) {
                            ToastUtil.show(getActivity(), "您还未购买，不能评分！");
                        } else {
                            new RatingDialog(getActivity(), documentItem).show();
                        }
                        break;
                    case R.id.menu_share:
                        // String.replace removes every ".pdf" in the name, so "notes.pdf" becomes
                        // "notes".
                        String shareTitle = documentItem.getData_name().replace(".pdf", "");
                        String shareUrl = "http://www.app-download.example";
                        String shareContent = String.format("我刚刚下载了《%s》，内容特别赞，小伙伴们快来看看,考试邦下载地址：%s", shareTitle, shareUrl);
                        new ShareDialog(getActivity(), shareContent).show();
                        break;
                    case R.id.menu_cancel:
                        // Clears the reference after dismissing, so a later cancel with no open
                        // menu does nothing.
                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }
}
