/*
 * Shows the products that can be bought, lets the user pick one, creates an order for it on the
 * server, then passes that order to PayHelper and reports the payment result. getProduceData fills
 * the list when the activity is created and preselects the first product's id, and a tap on a list
 * item replaces that id. The recharge button runs getOrder, which stores the returned Order in
 * mOrder and calls mPayHelper.check. mHandler is given to PayHelper: it pays mOrder when a what-2
 * message carries true, and it reports the outcome of a what-1 result string. While the fragment
 * lives, a local broadcast receiver refreshes the points label from Hawk.
 */
package com.teltetec.babaoti.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.adapter.PayProduceRecyclerViewAdapter;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Order;
import com.teltetec.babaoti.beans.PayResult;
import com.teltetec.babaoti.beans.Produce;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.helper.PayHelper;
import com.teltetec.babaoti.task.UpdateUserInfoTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.DialogUtil;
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

public class PayFragment extends Fragment implements PayProduceRecyclerViewAdapter.MyOnItemClickListener,View.OnClickListener {
    private static final String TAG="PayFragment";

    private List<Produce> produces;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressDialog dialog;
    private OkHttpClient okHttpClient;
    private Gson gson=new Gson();
    private PayProduceRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Product id sent as proId when an order is created. It is 0 until getProduceData picks the
     * first product or the user taps an item.
     */
    private int produceId;
    private UserInfo userInfo;
    private TextView mPoint;
    private PayHelper mPayHelper;
    /**
     * Order from the last successful getOrder reply. Case 2 of mHandler pays it, so it must be set
     * before that message arrives.
     */
    private Order mOrder;
    /**
     * Bound to the looper of the thread that creates the fragment and passed to PayHelper in
     * onCreateView. A what-1 message carries a result string that PayResult parses, and a what-2
     * message carries a Boolean that says whether the payment client is installed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                        // Only a successful result starts UpdateUserInfoTask, which reloads the
                        // user info so the points can change.
                        UpdateUserInfoTask task=new UpdateUserInfoTask(getActivity());
                        task.execute();
                    } else {
                        // “8000”代表还在等待支付结果确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败
                            Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                case 2: {
                    // Payloads that are not Boolean are ignored. On true the order saved by
                    // getOrder is paid; otherwise the user is asked to install the payment client
                    // first.
                    if (msg.obj instanceof Boolean) {
                        Boolean hasClient = (Boolean) msg.obj;
                        if (hasClient) {
                            mPayHelper.pay(mOrder);
                        } else {
                            ToastUtil.show(getActivity(), "请先安装支付宝客户端！");
                        }
                    }

                }
                default:
                    break;
            }
        }
    };

    /**
     * Obtained through the application instance, so the manager does not depend on the hosting
     * activity.
     */
    private final LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(MyApplication.getInstance());
    private final BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the cached user from Hawk on each update broadcast instead of reading the
            // intent. It relies on mPoint existing, which holds because registration happens in
            // onActivityCreated, after onCreateView.
            userInfo=Hawk.get("user_msg");
            mPoint.setText(String.valueOf(userInfo.getUser_points()));

        }
    };


    public static PayFragment newInstance() {
        PayFragment fragment=new PayFragment();
        Bundle bundle=new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached before onCreateView, which reads its points, so Hawk must already hold a UserInfo
        // under user_msg.
        userInfo=Hawk.get("user_msg");
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_pay_laytout,container,false);
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerview);
        // The adapter keeps this same list instance, so getProduceData appends into it and
        // notifies instead of replacing it.
        produces=new ArrayList<>();
        layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter=new PayProduceRecyclerViewAdapter(produces);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickListener(this);
        mPoint=(TextView)view.findViewById(R.id.tv_point);
        mPoint.setText(String.valueOf(userInfo.getUser_points()));
        view.findViewById(R.id.btn_recharge).setOnClickListener(this);
        okHttpClient=OKHttpUtil.getOkHttpClient(getActivity());
        // The helper receives mHandler, so messages it sends are handled by the switch in
        // mHandler.
        mPayHelper=new PayHelper(getActivity(),mHandler);
        view.findViewById(R.id.ll_top).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy. The receiver only reacts to the
        // userUpdate action.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.xmsjyl.kaoshibang.userUpdate");
        localBroadcastManager.registerReceiver(myBroadcastReceiver,filter);
        // Each call appends the fetched products to produces.
        getProduceData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public void OnItemClick(View view, int position) {
        // Only the id is recorded here; the isSelected flags of the list items are not changed by
        // this method.
        Produce produce=produces.get(position);
        if(produce!=null){
            this.produceId=produce.getId();
        }

    }

    /**
     * Posts funName=getProducePrice and, on the main thread, appends the returned products and
     * preselects the first one. For example, a reply with recode "2000" and three products adds
     * three rows, marks row 0 selected and sets produceId to its id. An empty or missing relist
     * leaves the list and produceId unchanged, and any other recode shows remsg as a toast.
     */
    private void getProduceData() {
        // The dialog field is replaced on every request, and each callback dismisses whichever
        // dialog is current.
        dialog = DialogUtil.createLoadingDialog(getActivity(), getString(R.string.waitting));
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getProducePrice")
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            // OkHttp runs these callbacks on a background thread, so all UI work is posted to the
            // main looper through this handler.
            Handler handler = new Handler(getActivity().getMainLooper());
            @Override
            public void onFailure(Request request, final IOException e) {
                // A failure only closes the loading dialog; no message is shown to the user.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The response body can be read only once, so it is kept as a string for both
                // logging and parsing.
                final String json = response.body().string();
                ALog.json(TAG, json);
                Type type = new TypeToken<ApiResponse<Produce>>() {
                }.getType();
                final ApiResponse<Produce> apiResponse;
                try {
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if ("2000".equals(apiResponse.getRecode())) {
                            Recontent<Produce> recontent = apiResponse.getRecontent();
                            if(recontent!=null&&recontent.getRelist()!=null&&recontent.getRelist().size()!=0){
                                List<Produce> list = recontent.getRelist();
                                list.get(0).setIsSelected(true);
                                produceId=list.get(0).getId();
                                ALog.d(TAG, "=========recode: relist size:" + list.size());
                                produces.addAll(list);
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.show(getActivity(),apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates an order for produceId, sending the user id and key word from Hawk (empty strings if
     * absent). On recode "2000" with at least one order, it keeps the first as mOrder and calls
     * mPayHelper.check; the payment itself continues in case 2 of mHandler.
     */
    private void getOrder(){
        dialog = DialogUtil.createLoadingDialog(getActivity(), "正在生成订单");
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "doCreatOrder")
                .add("userId", Hawk.get("user_id",""))
                .add("keyWord", Hawk.get("key_word",""))
                .add("proId", String.valueOf(produceId))
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            Handler handler = new Handler(getActivity().getMainLooper());
            @Override
            public void onFailure(Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String json = response.body().string();
                ALog.json(TAG, json);
                Type type = new TypeToken<ApiResponse<Order>>() {
                }.getType();
                final ApiResponse<Order> apiResponse;
                try {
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if ("2000".equals(apiResponse.getRecode())) {
                            Recontent<Order> recontent = apiResponse.getRecontent();
                            if(recontent!=null&&recontent.getRelist()!=null&&recontent.getRelist().size()!=0){
                                List<Order> list = recontent.getRelist();
                                // Must be assigned before check(), because the what-2 message pays
                                // whatever mOrder holds.
                                mOrder=list.get(0);
                                mPayHelper.check();
                            }
                        } else {
                            ToastUtil.show(getActivity(),apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each tap creates a new order for the produceId chosen at that moment.
            case R.id.btn_recharge:
                getOrder();
                break;
            case R.id.ll_top:
                // The top area opens MoreSubActivity with the type extra 赚金币 (earn coins).
                makegold();
                break;
            default:break;

        }
    }

    private void makegold(){
        Intent intent = new Intent(getActivity(),MoreSubActivity.class);
        intent.putExtra("type","赚金币");
        startActivity(intent);
        // Called right after startActivity so the slide-in animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }
}
