/*
 * Browses a tree of exercise catalogs for the department stored in Hawk. One request fetches every
 * catalog of that department as a flat list into dataList. The tree is then walked locally by
 * matching each item's pid, and subDataList, the adapter's list, holds the children of the level
 * shown. A row of breadcrumb buttons, mirrored by addressbarStack, tracks the path from the root,
 * which has id 0 and the department name as its label. Tapping a folder with children goes down a
 * level, tapping a leaf opens DoExerciseActivity, and tapping a breadcrumb goes back. The load
 * runs when the view is created and again in onStart if the stored department changed.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.DoExerciseActivity;
import com.teltetec.babaoti.adapter.ExerciseFolderRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.ExerciseFolder;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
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
import java.util.Stack;

import tr.xip.errorview.ErrorView;

/**
 * Implements the adapter's row-click interface, so taps on list rows come to onFolderItemClick.
 */
public class ExerciseFolderFragment extends Fragment implements ExerciseFolderRecyclerViewAdapter.MyFolderViewHolder.MyOnItemClickListener{

    private static final String TAG = "ExerciseFolderFragment";

    private RelativeLayout contentView;
    private LinearLayout emptyView, refreshView, addressbarView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ErrorView errorView;
    private Context mContext;
    private String uid, departId, departName;
    private boolean isShowDir = true;
    /**
     * subDataList is the list given to the adapter, so it is cleared and refilled in place, never
     * reassigned; dataList keeps the full result of the last non-empty load.
     */
    private List<ExerciseFolder> dataList, subDataList;
    private OkHttpClient okHttpClient;

    /**
     * Holds the breadcrumb buttons in the same order as addressbarView, root at the bottom. It is
     * created only when a load succeeds, so folder taps and breadcrumb taps depend on a finished
     * load, which is the only way rows appear.
     */
    private Stack<Button> addressbarStack ;
    private int pid;
    private RecyclerView recyclerView;
    private ExerciseFolderRecyclerViewAdapter folderRecyclerViewAdapter;
    /**
     * The one message mHandler acts on: reset the breadcrumb to the root and list the top level.
     */
    private static final int MSG_INIT_ADDRESSBAR = 1;
    private static final int MSG_UPDATE_DOC_VIEW = 2;
    private android.support.v7.widget.RecyclerView.LayoutManager layoutManager;
    private Gson gson = new Gson();

    /**
     * The param is ignored and no arguments are set.
     */
    public static ExerciseFolderFragment newInstance(String param) {
        ExerciseFolderFragment fragment = new ExerciseFolderFragment();
        return fragment;
    }

    public ExerciseFolderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk is initialised before the first read; uid is read once per fragment instance.
        Hawk.init(getActivity()).build();
        uid = Hawk.get("user_id", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_document_folder_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        contentView = (RelativeLayout) rootView.findViewById(R.id.content_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);

        //RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        addressbarView = (LinearLayout)rootView.findViewById(R.id.ll_addressbar);

        dataList = new ArrayList<ExerciseFolder>();
        subDataList =new ArrayList<ExerciseFolder>();

        layoutManager = new LinearLayoutManager(getActivity());
        folderRecyclerViewAdapter = new ExerciseFolderRecyclerViewAdapter(subDataList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(folderRecyclerViewAdapter);

        // The spinner is stopped at once because the load is asynchronous and shows its own
        // progress layout through showProgress.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCatalogData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        folderRecyclerViewAdapter.setOnItemClickListener(this);
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getCatalogData();
            }
        });

        // Created here, before onViewCreated sends the first request.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read with each new view: choosing a department makes the pager re-create it, and
        // onStart then finds no change to load a second time.
        // "-1" means no department has been stored. In that case the first load is skipped.
        departId = Hawk.get("depart_id", "-1");
        // Used as the label of the root breadcrumb button.
        departName = Hawk.get("depart_name", "");
        if (!departId.equals("-1")) {
            getCatalogData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Context used to build the breadcrumb buttons.
        mContext = getActivity();
    }


    @Override
    public void onFolderItemClick(View view, int position) {

        // The position indexes subDataList, the list the adapter shows. For example, with items
        // {id 3, pid 0} and {id 8, pid 3}, tapping 3 lists item 8 and adds a breadcrumb tagged 3.
        // Tapping 8, which has no children, opens the exercise screen with catalogId 8.
        int id = subDataList.get(position).getId();
        String name = subDataList.get(position).getCatalog_name();
        //如果当前catalog还有子目录，则更新到列表
        if (hasNextLevel(id)) {
            switchCatalogContent(id);
            addAddressbarItem(name, id);
        } else { //否则执行答题Acticity
            ALog.d(TAG, "TYPE=1" + "catalogId=" + subDataList.get(position).getId() + "title/=" + subDataList.get(position).getCatalog_name());
            Intent intent = new Intent(getActivity(), DoExerciseActivity.class);
            intent.putExtra("type", DoExerciseMainFragment.TYPE_CATALOG);
            intent.putExtra("catalogId", subDataList.get(position).getId());
            intent.putExtra("title", subDataList.get(position).getCatalog_name());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Switches to the progress layout, then posts funName "getQueCatalogAll" with the current
     * departId, user id and stored keyword.
     */
    private void getCatalogData() {
        showProgress();
        String funName = "getQueCatalogAll";
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("departId", departId)
                .add("userId", uid)
                .add("keyWord", Hawk.get("key_word",""))
                .build();

        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            // Bound to the main looper when the callback is built, which needs the fragment to be
            // attached at that moment.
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
                //不能在非UI线程上更新UI
                final String responseVal = response.body().string();
                // Reading and parsing happen on the worker thread; only the posted Runnable
                // touches views.
                ALog.json(TAG, responseVal);
                Type type = new TypeToken<ApiResponse<ExerciseFolder>>(){}.getType();
                final ApiResponse<ExerciseFolder> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseVal, type);
                } catch (JsonParseException e) {
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                // Gson returns null for an empty body; that case is treated as a network failure.
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //UI 操作
                        if (!apiResponse.getRecode().equals("2000")) {

                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<ExerciseFolder> recontent = apiResponse.getRecontent();
                            // A missing recontent and an empty relist both show the empty view and
                            // leave dataList unchanged.
                            if (apiResponse.getRecontent() == null) {
                                showEmptyView();
                            } else {
                                List<ExerciseFolder> list = recontent.getRelist();
                                ALog.d(TAG, "=========recode:getRelist:" + recontent.getRelist().size());
                                if (list.size() == 0) {
                                    showEmptyView();
                                } else {
                                    ALog.d(TAG, "=========recode: relist size:" + list.size());
                                    // Replaced in place so the breadcrumb reset works on the new
                                    // catalogs.
                                    dataList.clear();
                                    dataList.addAll(list);
                                    //refresh listview
                                    mHandler.sendEmptyMessage(MSG_INIT_ADDRESSBAR);
                                    showContent();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    //handle refresh address bar's content
    private final Handler mHandler = new Handler() {

        // MSG_INIT_ADDRESSBAR drops every breadcrumb, adds the root button with id 0 and lists the
        // items whose pid is 0; other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT_ADDRESSBAR:
                    if (addressbarStack == null) {
                        addressbarStack = new Stack<Button>();
                    }
                    addressbarStack.clear();
                    addressbarView.removeAllViews();

                    addAddressbarItem(departName, 0);
                    switchCatalogContent(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a button tagged with the catalog id, then pushes it onto addressbarStack and appends
     * it to the row, so both keep the same order. It returns early once the fragment is detached.
     */
    private void addAddressbarItem(final String name, final int id) {
        if (getActivity() == null) {
            return;
        }

        final Button button = new Button(mContext);
        button.setBackgroundResource(R.color.color_white);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        button.setPadding(20, 10, 20, 10);
        // setBackground exists from API 16; older versions use setBackgroundResource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(getResources().getDrawable(R.drawable.sl_address_btn));
        } else {
            button.setBackgroundResource(R.drawable.sl_address_btn);
        }
        button.setText(" " + name + " ");
        button.setTag(id);
        button.setTextSize(18);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the boxed catalog id set in addAddressbarItem.
                int id = (Integer) v.getTag();
                backToCatalog(id);
            }
        });

        // Only the root button gets the negative left margin.
        if (id == 0) {
            param.setMargins(-12, 0, 0, 0);
        }

        addressbarStack.push(button);

        addressbarView.addView(button, param);

    }

    // 如果标签是非第一个标签或后续标签，则执行该方法
    private void backToCatalog(int id) {
        // Pops buttons off the top, removing each from the row, until the tapped id is on top,
        // then lists that level. For example, with breadcrumbs [0, 3, 8], tapping 3 removes 8 and
        // lists the children of 3; tapping the top button only lists its level again.
        while (!addressbarStack.empty()) {
            Button button = addressbarStack.peek();
            int btnId = (Integer) button.getTag();
            if (id == btnId) {
                switchCatalogContent(id);
                break;
            } else {
                addressbarView.removeView(button);
                addressbarStack.pop();
            }
        }
    }

    /**
     * Copies into subDataList, in dataList order, every item whose pid equals id, then refreshes
     * the adapter. The content layout is shown even when nothing matches.
     */
    private void switchCatalogContent(int id) {
        isShowDir = true;
        showContent();
        pid = id;
        subDataList.clear();
        for (ExerciseFolder item : dataList) {
            if (id == item.getPid()) {
                subDataList.add(item);
            }
        }
        folderRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan of dataList: true if any item names id as its parent.
     */
    private boolean hasNextLevel(int id) {
        for (ExerciseFolder item : dataList) {
            if (id == item.getPid()) {
                return true;
            }
        }
        return false;
    }

    /*
    * Show view when loading api data
    * */
    private void showProgress() {
        // Progress layout: only the refresh view is visible.
        refreshView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent() {
        // Content layout: the list is shown and the empty and error views are hidden.
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorview() {
        // Error layout: only the error view is visible, and its retry sends the request again.
        refreshView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        // The empty state keeps contentView visible but swaps the list for the empty view inside
        // it.
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default here is "", not "-1", so with nothing stored both the first load and this
        // one are skipped. For example, if "5" was stored while the fragment was stopped and
        // departId is still the older value, onStart sees the change, adopts "5" and its name, and
        // loads again.
        String currentDepartId = Hawk.get("depart_id", "");
        if (!currentDepartId.equals("") && !currentDepartId.equals(departId)) {
            departId = currentDepartId;
            departName   = Hawk.get("depart_name", "");
            getCatalogData();

        }
    }
}
