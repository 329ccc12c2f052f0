/*
 * Shows one department's document catalog as a folder tree with a breadcrumb bar, and shows a
 * paged list of documents once a folder with no subfolders is opened. A single request in
 * getCatalogData fetches the whole flat catalog into dataList. Each level is then produced by
 * filtering that list on the parent id held in pid. Posting MSG_INIT_ADDRESSBAR resets the
 * breadcrumbs to the root "0", and folder clicks push further crumbs. A leaf folder swaps the
 * RecyclerView to the file adapter, which getDocumentData fills ten rows per page, with more pages
 * loaded on scroll. The flags isShowDir, currentPage and isLoadingMore, shared by refresh, retry,
 * scroll and the broadcast receiver, decide what gets reloaded.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.adapter.MyDocumentFileRecyclerViewAdapter;
import com.teltetec.babaoti.adapter.MyDocumentFolderRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.CatalogItem;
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
import java.util.Stack;

import tr.xip.errorview.ErrorView;

/**
 * 我的文档目录Fragment
 */
public class MyDocumentFolderFragment extends Fragment
        implements MyDocumentFolderRecyclerViewAdapter.MyFolderViewHolder.MyOnItemClickListener,
        MyDocumentFileRecyclerViewAdapter.MyDocumentViewHolder.MyOnItemClickListener,
        PopupMenu.OnMenuItemClickListener
{
    private static final String TAG = "MyDocumentFragment";
    /**
     * The menu opened by popupMenu; the cancel entry dismisses it and clears this field.
     */
    private PopupMenu popup;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyDocumentFolderRecyclerViewAdapter folderRecyclerViewAdapter;
    private MyDocumentFileRecyclerViewAdapter fileRecyclerViewAdapter;
    private OkHttpClient okHttpClient;
    private LinearLayout refreshView;
    private RelativeLayout contentView;
    private ErrorView errorView;
    private LinearLayoutManager layoutManager;
    /**
     * Every catalog node the server returned for the department, flat; each folder level is built
     * by filtering this list on pid.
     */
    private List<CatalogItem> dataList;
    /**
     * Children of pid currently on screen; the folder adapter was built over this list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<CatalogItem> subDataList;
    /**
     * Created together with fileRecyclerViewAdapter the first time a leaf folder opens; the
     * adapter holds this same list, so pages are added to it in place.
     */
    private List<DocumentItem> documentDataList;
    private LinearLayout addressbarView;
    /**
     * Breadcrumb buttons in the same order as addressbarView's children, with the deepest folder
     * on top.
     */
    private Stack<Button> addressbarStack;
    /**
     * True while folders are listed; refresh, retry and broadcasts use it to choose between
     * reloading the catalog and reloading the document page.
     */
    private boolean isShowDir = true;
    /**
     * Catalog id whose contents are shown, "0" being the root; also sent as catalogId when paging
     * documents.
     */
    private String pid;
    private String uid;
    private String departId;
    private String departName;
    /**
     * One-based page number; page 1 shows the progress view and replaces the list, while later
     * pages append to it.
     */
    private int currentPage = 1;
    private LinearLayout emptyView;
    /**
     * Position of the last visible row, updated while scrolling and compared with the row count
     * when scrolling stops.
     */
    private int lastVisibleItem = 0;
    /**
     * Cleared while a page loads and when a later page comes back empty; set again when a page
     * arrives, and whenever a document list is opened, refreshed or reloaded.
     */
    private boolean isLoadingMore = true;
    /**
     * Held in a field so the purchase dialog's confirm listener can reach the document chosen in
     * openOrDownloadFile.
     */
    private DocumentItem downloadDoc;
    private Gson gson = new Gson();
    private Context mContext;
    private String filePath;
    DocumentHelper mDocumentHelper = new DocumentHelper();
    /**
     * Row whose popup menu is open; onMenuItemClick acts on this index.
     */
    private int selectIndex;

    private static final int MSG_INIT_ADDRESSBAR = 1;
    private static final int MSG_UPDATE_DOC_VIEW = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * catalog reply and the background state thread in getDocumentData post here, so breadcrumb
     * and adapter changes run on that thread.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment is detached are dropped, because building
            // crumbs needs resources and a context.
            if (getActivity() != null) {
                switch (msg.what){
                    case MSG_INIT_ADDRESSBAR:
                        // The stack is only created here, so addAddressbarItem and backToCatalog
                        // depend on a catalog reply having been handled first.
                        if (addressbarStack == null){
                            addressbarStack = new Stack<Button>();
                        }
                        addressbarStack.clear();
                        addressbarView.removeAllViews();
                        // The root crumb shows the department name and carries id "0", and the
                        // root's children are listed right after it is added.
                        addAddressbarItem(departName, "0");
                        switchCatalogContent("0");
                        break;
                    case MSG_UPDATE_DOC_VIEW:
                        fileRecyclerViewAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    };

    /**
     * Builds one breadcrumb button tagged with a catalog id; clicking it returns the view to that
     * folder through backToCatalog.
     */
    private void addAddressbarItem(String name, String id) {
        if (getActivity() != null){
            Button button = new Button(mContext);
            button.setBackgroundResource(R.color.color_white);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            button.setPadding(20, 10, 20, 10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                button.setBackground(getResources().getDrawable(R.drawable.sl_address_btn));
            } else {
                button.setBackgroundResource(R.drawable.sl_address_btn);
            }
            button.setText(" " + name + " ");
            // The tag is the only link from a button to its folder; both the click handler and
            // backToCatalog read it.
            button.setTag(id);
            button.setTextSize(18);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    backToCatalog(id);
                }
            });
            // The root crumb is pulled 12 pixels left so the bar starts flush with its container.
            if (id.equals("0")){
                param.setMargins(-12, 0, 0, 0);
            }
            // Pushing and adding in the same step keeps the stack and the bar's children in the
            // same order, which backToCatalog relies on when removing views.
            addressbarStack.push(button);
            addressbarView.addView(button, param);
        }
    }

    /**
     * Pops crumbs from the top until the one tagged with id is reached, removing each popped
     * button from the bar. For example, with crumbs 0, A, B, clicking A removes B and then lists
     * A's children, and A stays in the bar.
     */
    private void backToCatalog(String id){
        while (!addressbarStack.empty()){
            Button button = addressbarStack.peek();
            String btnId = (String) button.getTag();
            if (id.equals(btnId)) {
                switchCatalogContent(id);
                break;
            }
            addressbarView.removeView(button);
            addressbarStack.pop();
        }
    }

    /**
     * Lists the direct children of id by scanning all of dataList for items whose pid matches. If
     * there are none, it falls through to the document list for that folder.
     */
    private void switchCatalogContent(String id){
        isShowDir = true;
        showContent();
        // Coming back from a document list, the file adapter is still attached, so the folder
        // adapter is put back; otherwise the current adapter is kept.
        if (!(recyclerView.getAdapter() instanceof  MyDocumentFolderRecyclerViewAdapter)){
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(folderRecyclerViewAdapter);
        }
        pid = id;
        // Cleared in place because the folder adapter reads this exact list object.
        subDataList.clear();
        for (CatalogItem item : dataList){
            if (id.equals(item.getPid())){
                subDataList.add(item);
            }
        }
        folderRecyclerViewAdapter.notifyDataSetChanged();
        // A folder with no subfolders is treated as a leaf: its documents are loaded instead, and
        // isShowDir ends up false.
        if (subDataList.isEmpty()){
            switchDocumentContent();
        }
    }

    /**
     * Resets paging to page 1 with loading allowed, attaches the file adapter and requests the
     * first page for pid. The adapter and its list are created once and reused for every leaf
     * folder.
     */
    private void switchDocumentContent(){
        isShowDir = false;
        isLoadingMore = true;
        currentPage = 1;
        if (fileRecyclerViewAdapter == null){
            documentDataList = new ArrayList<>();
            fileRecyclerViewAdapter = new MyDocumentFileRecyclerViewAdapter(documentDataList);
            fileRecyclerViewAdapter.setOnItemClickListener(this);
        }
        // Detaching first drops the rows of the previous adapter before the file adapter is
        // attached again.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(fileRecyclerViewAdapter);
        getDocumentData();
    }

    public static MyDocumentFolderFragment newInstance(String param) {
        MyDocumentFolderFragment fragment = new MyDocumentFolderFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored ids are read once here; "-1" as the department default marks that none has
        // been chosen, which onViewCreated checks before loading.
        Hawk.init(getActivity()).build();
        uid = Hawk.get("user_id","");
        departId = Hawk.get("depart_id", "-1");
        departName = Hawk.get("depart_name", "");
        IntentFilter filter = new IntentFilter();
        // All four actions go to one receiver, which does not look at the action and reloads the
        // same way for each.
        filter.addAction("com.xmsjyl.kaoshibang.document.clean");
        filter.addAction("com.xmsjyl.kaoshibang.download");
        filter.addAction("com.xmsjyl.kaoshibang.collection");
        filter.addAction("com.xmsjyl.kaoshibang.rating");
        // localBroadcastManager is declared further down, but field initializers run when the
        // fragment is constructed, so it is already set here; onDestroy unregisters the receiver.
        localBroadcastManager.registerReceiver(myBroadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_document_folder_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        contentView = (RelativeLayout) rootView.findViewById(R.id.content_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout)rootView.findViewById(R.id.emptyview);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        addressbarView = (LinearLayout)rootView.findViewById(R.id.ll_addressbar);
        // The lists and the folder adapter are rebuilt each time the view is created, and the
        // adapter is bound to subDataList.
        dataList = new ArrayList<>();
        subDataList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        folderRecyclerViewAdapter = new MyDocumentFolderRecyclerViewAdapter(subDataList);
        recyclerView.setAdapter(folderRecyclerViewAdapter);
        // Pull-to-refresh reloads whatever is on screen: the whole catalog, or the first page of
        // the current folder with paging re-enabled.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isShowDir){
                    getCatalogData();
                } else {
                    isLoadingMore = true;
                    currentPage = 1;
                    getDocumentData();
                }
                // The swipe indicator is hidden at once; the progress view that both loaders show
                // for a first load takes its place.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        folderRecyclerViewAdapter.setOnItemClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page when documents are shown, loading is allowed, scrolling has
                // stopped and the last row is visible. For example, with 10 rows and
                // lastVisibleItem 9, 9 + 1 equals 10, so page 2 is requested. Clearing
                // isLoadingMore blocks repeats until the reply sets it again.
                if (isLoadingMore && !isShowDir && newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItem + 1 ==fileRecyclerViewAdapter.getItemCount())) {
                    ToastUtil.show(getActivity(), getString(R.string.please_wait));
                    ALog.d("load more");
                    isLoadingMore = false;
                    currentPage++;
                    getDocumentData();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracking stops while loading is blocked, so the stored position stays as it was
                // when the request began.
                if (isLoadingMore && !isShowDir) {
                    lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition();
                }
            }
        });
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                // Retry reloads the catalog or the first document page of pid, matching what
                // failed to show.
                if (isShowDir){
                    getCatalogData();
                } else {
                    currentPage = 1;
                    getDocumentData();
                }
            }
        });
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A department id present at creation triggers the first catalog load; otherwise onStart
        // or doRefresh load it once one is stored.
        if (!departId.equals("-1")){
            getCatalogData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // addAddressbarItem builds its buttons with mContext, so crumbs can only be made after
        // this has run.
        mContext = getActivity();
    }

    @Override
    public void onFolderItemClick(View view, int position) {
        // Id and name are read before switchCatalogContent, because that call refills subDataList
        // and positions would then point into the child level.
        String id = subDataList.get(position).getId();
        String name = subDataList.get(position).getCatalog_name();
        switchCatalogContent(id);
        // The crumb is added after the switch, so a leaf folder gets its crumb even though its
        // document list has already been requested.
        addAddressbarItem(name, id);
    }

    @Override
    public void onFileItemClick(View view, int position) {
        // Quick repeated taps are ignored, so one tap starts at most one dialog or download.
        if (!Utility.isFastDoubleClick()){
            openOrDownloadFile(position);
        }
    }

    @Override
    public void onItemMoreClick(View view, int position) {
        popupMenu(view, position);
    }

    /**
     * Records the row for onMenuItemClick and adjusts the inflated menu to the document's flags. A
     * store status of "1" retitles the second entry, and a good status of "1" retitles the third
     * entry and disables it.
     */
    private void popupMenu(View view, int postion) {
        selectIndex = postion;
        DocumentItem documentItem = documentDataList.get(postion);
        popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.menu_more, popup.getMenu());
        if (documentItem.getStore_status().equals("1")){
            popup.getMenu().getItem(1).setTitle("取消收藏");
        }
        if (documentItem.getGood_status().equals("1")){
            popup.getMenu().getItem(2).setTitle("已评价");
            popup.getMenu().getItem(2).setEnabled(false);
        }
        popup.show();
    }

    /**
     * Acts on the row saved in selectIndex. Every path returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The list may have been reloaded with fewer rows since the menu opened.
        if (selectIndex >= documentDataList.size())
            return false;
        switch (item.getItemId()){
            case R.id.menu_cancel:
                if (popup != null){
                    popup.dismiss();
                    popup = null;
                }
                break;
            case R.id.menu_open:
                openOrDownloadFile(selectIndex);
                break;
            case R.id.menu_rating:
                if (documentDataList != null){
                    if (documentDataList.size() > selectIndex){
                        DocumentItem documentItem = documentDataList.get(selectIndex);
                        // A down status of "0" blocks rating with a toast.
                        if (documentItem.getDown_status().equals("0")){
                            ToastUtil.show(getActivity(), "您还未购买，不能评分！");
                            break;
                        }
                        new RatingDialog(getActivity(), documentItem).show();
                    }
                }
                break;
            case R.id.menu_star:
                new CollectDocTask(documentDataList.get(selectIndex), getActivity(), new CollectDocTask.Listener() {
                    @Override
                    public void onSuccess(DocumentItem doc) {
                    }

                    @Override
                    public void onFailed(String mesg) {
                    }
                }).execute();
                break;
            case R.id.menu_share:
                // replaceAll reads its pattern as a regex, so each match of the pattern, with the
                // dot standing for any one character before pdf, is removed from the name before
                // it goes into the share text.
                String fileName = documentDataList.get(selectIndex).getData_name().replaceAll(".pdf", "");
                String shareContent = String.format("我刚刚下载了《%s》，内容特别赞，小伙伴们快来看看,考试邦下载地址：%s", fileName, "http://www.app-download.example");
                new ShareDialog(getActivity(), shareContent).show();
                break;
        }
        return false;
    }

    /**
     * Chooses by down status. "0" with a positive point cost asks to confirm the purchase first.
     * "2" opens the stored local file. Any other status downloads directly. For example, status
     * "0" with 0 points skips the dialog and downloads at once.
     */
    private void openOrDownloadFile(int index){
        downloadDoc = documentDataList.get(index);
        final int point = downloadDoc.getData_points();
        if (downloadDoc.getDown_status().equals("0")
                && point > 0){
            MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "需要花费"+point+"购买该文档",
                    "确定", "取消", new DialogInterface.OnClickListener() {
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
        } else if (downloadDoc.getDown_status().equals("2")) {
            ALog.e(TAG, "filePath2="+filePath);
            openFileHandler(downloadDoc.getLocal_file_path());
        } else {
            downloadDoc(downloadDoc);
        }
    }

    /**
     * Downloads to a path derived from uid and the document. On success it marks the item "2",
     * stores the path, saves the record and redraws the list. If still attached, it then offers to
     * open the file.
     */
    private void downloadDoc(DocumentItem doc){
        // This local variable shadows the filePath field, so the success callback works with this
        // download's own path.
        final String filePath = mDocumentHelper.getDocSavePath(uid, doc);
        new DownloadDocTask(doc, filePath, getActivity(), new DownloadDocTask.DownloadListener() {
            @Override
            public void onSuccess(DocumentItem doc) {
                doc.setDown_status("2");
                doc.setLocal_file_path(filePath);
                mDocumentHelper.saveDocRecord(uid, doc);
                fileRecyclerViewAdapter.notifyDataSetChanged();
                if (getActivity() != null){
                    MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "文档下载完成，是否立即打开？",
                            "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ALog.e(TAG, "filePath1="+filePath);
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
            }

            @Override
            public void onFailed(String mesg) {
            }
        }).execute();
    }

    /**
     * Fetches the department's entire catalog in one form POST. On success it replaces dataList
     * and resets the breadcrumbs to the root, while errors and empty replies switch to the
     * matching view.
     */
    private void getCatalogData() {
        showProgress();
        final String funName = "getDataCatalogAll";
        // Re-attaching after a department change loads twice (onViewCreated with the old id, then
        // onStart with the new one), so a reply for any other than the current id is dropped.
        final String requestDepartId = departId;
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("departId", departId)
                .add("userId", uid)
                .add("keyWord", Hawk.get("key_word",""))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // OkHttp runs these callbacks off the main thread, so every view change is posted to
            // this main-looper handler.
            Handler handler = new Handler(getLooper());
            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            showErrorview();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read and parsed on the network thread, so only the finished result
                // is handed to the UI.
                String body = response.body().string();
                ALog.json(TAG, body);
                Type type = new TypeToken<ApiResponse<CatalogItem>>() {
                }.getType();
                final ApiResponse<CatalogItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(body, type);
                } catch (JsonParseException e) {
                    // Parse failures and a null result go through onFailure, so they end in the
                    // same error view as network errors.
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
                        if (getActivity() != null && requestDepartId.equals(departId)) {
                            // Only recode "2000" counts as success; any other code shows the
                            // server's message and the error view.
                            if (!apiResponse.getRecode().equals("2000")) {
                                ToastUtil.show(getActivity(), apiResponse.getRemsg());
                                showErrorview();
                            } else {
                                Recontent<CatalogItem> recontent = apiResponse.getRecontent();
                                if (apiResponse.getRecontent() == null) {
                                    showEmptyView();
                                    return;
                                }
                                List<CatalogItem> list = recontent.getRelist();
                                if (list.size() == 0) {
                                    showEmptyView();
                                    return;
                                }
                                ALog.d(TAG, "=========recode: relist size:" + list.size());
                                dataList.clear();
                                dataList.addAll(list);
                                // The breadcrumb reset and the root listing go through mHandler,
                                // which builds them only while an activity is attached.
                                mHandler.sendEmptyMessage(MSG_INIT_ADDRESSBAR);
                                showContent();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Hands the local path to DecryptFileTask, which runs with the activity as its context.
     */
    public void openFileHandler(String path) {
        DecryptFileTask task = new DecryptFileTask(getActivity());
        task.execute(path);
    }

    /**
     * Requests page currentPage of pid, ten rows per page. Only page 1 shows the progress view, so
     * appended pages load below the visible list.
     */
    private void getDocumentData() {
        if (currentPage == 1) {
            showProgress();
        }
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getDataList")
                .add("userId", uid)
                .add("keyWord", Hawk.get("key_word",""))
                .add("catalogId", pid)
                .add("funpage", String.valueOf(currentPage))
                .add("funsize", String.valueOf(10))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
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
                final String body = response.body().string();
                ALog.json(TAG, body);
                Type type = new TypeToken<ApiResponse<DocumentItem>>() {
                }.getType();
                final ApiResponse<DocumentItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(body, type);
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
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<DocumentItem> recontent = apiResponse.getRecontent();
                            if (recontent == null || recontent.getRelist() == null || recontent.getRelist().size() == 0) {
                                // An empty first page shows the empty view. An empty later page
                                // just stops further load-more requests.
                                if (currentPage == 1) {
                                    showEmptyView();
                                } else {
                                    isLoadingMore = false;
                                }
                                return;
                            }
                            List<DocumentItem> list = recontent.getRelist();
                            ALog.d(TAG, "=========recode: relist size:" + list.size());
                            if (currentPage == 1) {
                                documentDataList.clear();
                            }
                            documentDataList.addAll(list);
                            // Paging is re-enabled only once a non-empty page has been added.
                            isLoadingMore = true;
                            // The thread walks a shallow copy, so later changes to
                            // documentDataList do not disturb its loop. changeDocState still
                            // receives the same item objects the adapter shows, and
                            // MSG_UPDATE_DOC_VIEW redraws them afterwards.
                            final List<DocumentItem> items = new ArrayList<>(documentDataList);
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    for (DocumentItem item : items){
                                        mDocumentHelper.changeDocState(uid, item);
                                    }
                                    mHandler.sendEmptyMessage(MSG_UPDATE_DOC_VIEW);
                                }
                            }.start();

                            // The rows are drawn right away, and drawn again once the background
                            // state pass finishes.
                            fileRecyclerViewAdapter.notifyDataSetChanged();
                            showContent();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the activity's main looper, or the process main looper once detached, so reply
     * handlers can always be built.
     */
    private Looper getLooper(){
        return getActivity() == null ? Looper.getMainLooper() : getActivity().getMainLooper();
    }

    private enum ErrorType {
        NO_DATA, RESPONSE_ERROR
    }

    /**
     * These four methods each set one of four screen states by toggling the same views.
     */
    private void showProgress(){
        refreshView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent(){
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorview(){
        refreshView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * The empty view sits inside contentView, so the container stays visible while only the list
     * is hidden.
     */
    private void showEmptyView(){
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Reloads the catalog when a non-empty department id is stored and differs from the one last
     * loaded. For example, "-1" at creation followed by a stored "5" loads department 5 here.
     */
    @Override
    public void onStart() {
        super.onStart();
        String currentDepartId = Hawk.get("depart_id", "");
        if (!currentDepartId.equals("") && !currentDepartId.equals(departId)){
            departId = currentDepartId;
            departName = Hawk.get("depart_name", "");
            getCatalogData();
        }
    }

    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Any registered broadcast reloads the first page of the current folder, but only
                // while documents are shown.
                if (!isShowDir) {
                    currentPage = 1;
                    isLoadingMore = true;
                    getDocumentData();
                }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Runs the same department-change check as onStart, so callers can trigger it without a
     * lifecycle event.
     */
    public void doRefresh() {
        String currentDepartId = Hawk.get("depart_id", "");
        if (!currentDepartId.equals("") && !currentDepartId.equals(departId)){
            departId = currentDepartId;
            departName = Hawk.get("depart_name", "");
            getCatalogData();
        }
    }
}
