/*
 * Loads exercises for one of four list types and shows them one per page in a ViewPager.
 * newInstance packs type, catalogId and title into the arguments, and onCreate reads them back and
 * listens for "collection" and "answered" broadcasts. onActivityCreated calls getData, which
 * builds a form whose fields depend on type, posts it through OkHttp and parses the reply with
 * Gson on the worker thread. On the main looper it then fills queList and picks progress, content,
 * empty or error. queList is shared by the pager adapter and the receiver, which updates Exercise
 * objects in place when other screens report a store-status change or an answer.
 */
package com.teltetec.babaoti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Exercise;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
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

public class DoExerciseMainFragment extends Fragment {

    private static final String TAG = "DoExerciseMainFragment";

    private ViewPager pager;

    /**
     * The one list read by the pager adapter, refilled by getData and changed by the broadcast
     * receiver.
     */
    private List<Exercise> queList;

    private Gson gson = new Gson();

    private OkHttpClient okHttpClient;

    private LinearLayout refreshView;
    private ErrorView errorView;
    private LinearLayout emptyView;

    /**
     * Expected to be one of the TYPE_ constants; any other value adds no funName to the request.
     */
    private int type;
    private int catalogId;
    private String title;

    /**
     * These values select the request in getData: 1 fetches a catalog's questions for the stored
     * department, 2 fetches answered questions with doneRight=0, 3 fetches all answered questions,
     * and 4 fetches stored questions.
     */
    public static final int TYPE_CATALOG = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_DONE = 3;
    public static final int TYPE_COLLECTION = 4;

    private ExerciseFragmentAdapter adapter;
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
            .getInstance(MyApplication.getInstance());


    public static DoExerciseMainFragment newInstance(int type, int catalogId, String title) {
        DoExerciseMainFragment doExerciseMainFragment = new DoExerciseMainFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("catalogId", catalogId);
        bundle.putInt("type", type);
        bundle.putString("title", title);
        doExerciseMainFragment.setArguments(bundle);
        return doExerciseMainFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (0, 0, null), and type 0 matches none
        // of the branches in getData.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            catalogId = getArguments().getInt("catalogId");
            title = getArguments().getString("title");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmsjyl.kaoshibang.qb.collection");
        intentFilter.addAction("com.xmsjyl.kaoshibang.qb.answered");
        // Paired with unregisterReceiver in onDestroy.
        localBroadcastManager.registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_do_exercise_main, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        // queList must exist before the adapter is attached, because getCount reads its size.
        queList = new ArrayList<>();
        // The child fragment manager nests the exercise pages under this fragment.
        adapter = new ExerciseFragmentAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                getData();
            }
        });

        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Builds the type-specific fields first and then appends the common ones to the same builder.
     * For example, TYPE_ERROR posts funName=getDoneQue, doneRight=0, userId, keyWord, funpage=1
     * and funsize=1000.
     */
    private void getData() {
        showProgress();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (type == TYPE_CATALOG) {
            formEncodingBuilder.add("funName", "getQueList")
                    .add("departId", Hawk.get("depart_id", ""))
                    .add("catalogId", String.valueOf(catalogId));
        } else if (type == TYPE_DONE) {
            formEncodingBuilder.add("funName", "getDoneQue");
        } else if (type == TYPE_ERROR) {
            formEncodingBuilder.add("funName", "getDoneQue")
                    .add("doneRight", "0");
        } else if (type == TYPE_COLLECTION) {
            formEncodingBuilder.add("funName", "getStoreQue");
        }

        // Every type gets the same user fields and asks for page 1 with size 1000 in one request;
        // no other page is ever requested.
        RequestBody formBody = formEncodingBuilder.add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("funpage", String.valueOf(1))
                .add("funsize", String.valueOf(1000))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Bound to the main looper so the view changes posted below run on the UI thread.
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
                String responseString = response.body().string();
                ALog.json(TAG, responseString);
                Type listType = new TypeToken<ApiResponse<Exercise>>() {
                }.getType();
                final ApiResponse<Exercise> apiResponse;
                try {
                    // Parse errors and a null result are routed to onFailure, so both end in the
                    // error view.
                    apiResponse = gson.fromJson(responseString, listType);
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
                        // Unlike the department search, a failing code shows only the error view,
                        // with no toast.
                        if (!apiResponse.getRecode().equals("2000")) {
                            showErrorview();
                        } else {
                            Recontent<Exercise> recontent = apiResponse.getRecontent();
                            if (recontent == null
                                    || recontent.getRelist() == null
                                    || recontent.getRelist().size() == 0) {
                                showEmptyView();
                            } else {
                                List<Exercise> relist = recontent.getRelist();
                                ALog.d(TAG, "=========recode: relist size:" + relist.size());
                                // Each successful reply replaces the whole list before the pager
                                // is told to refresh.
                                queList.clear();
                                queList.addAll(relist);
                                adapter.notifyDataSetChanged();
                                showContent();
                            }
                        }
                    }
                });
            }
        });
    }

    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        // All of these state methods switch the pager, not a wrapper layout, between shown and
        // hidden.
        pager.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshView.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the store status of the question whose id matches; queId falls back to -1
            // when the extra is missing.
            if (intent.getAction().equals("com.xmsjyl.kaoshibang.qb.collection")) {
                int collectionQueId = intent.getIntExtra("queId", -1);
                String store_status = intent.getStringExtra("storeStatus");
                for (Exercise exercise : queList) {
                    if (exercise.getId() == collectionQueId) {
                        exercise.setStore_status(store_status);
                        // In the collection list an un-stored question is dropped from the pager
                        if (type == TYPE_COLLECTION) {
                            // The loop breaks right after this removal, and that break is what
                            // keeps the for-each from touching the changed list again.
                            queList.remove(exercise);
                            // Setting the adapter again makes the pager rebuild its pages from the
                            // shortened list. FragmentStatePagerAdapter keeps existing page
                            // fragments when only notified, because by default it reports every
                            // item position as unchanged.
                            pager.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            } else if (intent.getAction().equals("com.xmsjyl.kaoshibang.qb.answered")) {
                int queId = intent.getIntExtra("queId", -1);
                int myAnswer = intent.getIntExtra("answer", 0);
                // Every question with a matching id gets the answer, with no break; the answer
                // falls back to 0 when the extra is missing.
                for (Exercise exercise : queList) {
                    if (exercise.getId() == queId) {
                        exercise.setMy_answer(myAnswer);
                    }
                }
            }
        }
    };

    /**
     * Creates one ExerciseFragment per entry in queList on demand, and the state adapter saves and
     * drops pages that are off screen.
     */
    class ExerciseFragmentAdapter extends FragmentStatePagerAdapter {
        private static final String TAG = "ExerciseFragmentAdapter";

        public ExerciseFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Exercise exercise = queList.get(position);
            // Passes a 1-based index and the total for display; for example, position 0 of a
            // 12-item list gives 1 and 12.
            Fragment fragment = ExerciseFragment.newInstance(position + 1, queList.size(),
                    title, exercise, type);
            return fragment;
        }



        @Override
        public int getCount() {
            // The page count follows queList, so after any change to the list the adapter must be
            // notified or set again.
            return queList.size();
        }
    }
}
