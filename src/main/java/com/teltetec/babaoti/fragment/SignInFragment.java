/*
 * Loads and shows the user's sign-in status. Once the activity is created, it posts a getSignInfo
 * form request carrying the user id and key stored in Hawk. OkHttp calls back on a worker thread,
 * so both callbacks hand their work to a main-thread Handler before touching views or showing a
 * snackbar. Only the first entry of the reply's relist is shown; a missing or empty list shows the
 * server's remsg instead.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.SignMesg;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 签到: 显示服务端 getSignInfo 返回的签到状态、连续签到天数与当前金币 (MoreSubActivity TYPE_SIGNIN)。
 */
public class SignInFragment extends Fragment {
    private static final String TAG = "SignInFragment";

    /**
     * Bound in onCreateView and written only from the main-thread runnable after the reply
     * arrives.
     */
    private TextView statusTV, signNumTV, pointTV;

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_layout, container, false);
        statusTV = (TextView) view.findViewById(R.id.tv_sign_status);
        signNumTV = (TextView) view.findViewById(R.id.tv_sign_num);
        pointTV = (TextView) view.findViewById(R.id.tv_point);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onCreateView has bound the three TextViews, and the activity needed for
        // the HTTP client is attached.
        getSignInMesg();
    }

    /**
     * 从服务器获取签到标识
     */
    private void getSignInMesg() {
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getSignInfo")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        // Every call goes to the single BASE_URL endpoint, and the funName form field selects the
        // server operation.
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        OKHttpUtil.getOkHttpClient(getActivity()).newCall(request).enqueue(new Callback() {
            // Built on the main looper rather than the current thread's, so posts made from
            // OkHttp's worker thread run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran; getActivity()
                        // is then null and the error is dropped.
                        if (getActivity() != null) {
                            ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.httpError));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body and can be called only once, so the text is kept
                // for both logging and parsing.
                String responseBody = response.body().string();
                ALog.json(TAG, responseBody);
                // The anonymous TypeToken subclass keeps the generic type ApiResponse<SignMesg>,
                // so Gson fills relist with SignMesg objects instead of maps.
                Type type = new TypeToken<ApiResponse<SignMesg>>() {
                }.getType();
                // Parsing runs on the worker thread, and only the view updates are posted to the
                // main thread.
                final ApiResponse<SignMesg> apiResponse = new Gson().fromJson(responseBody, type);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update when the fragment has left its activity before the
                        // reply came back.
                        if (getActivity() == null) {
                            return;
                        }
                        Recontent<SignMesg> recontent = apiResponse.getRecontent();
                        if (recontent != null && recontent.getRelist() != null && recontent.getRelist().size() != 0) {
                            SignMesg signMesg = recontent.getRelist().get(0);
                            // Any nonzero user_status counts as signed in today.
                            statusTV.setText(signMesg.getUser_status() != 0 ? "今日已签到" : "今日未签到");
                            // Example: a sign_num of 5 shows 连续签到5天.
                            signNumTV.setText(String.format("连续签到%d天", signMesg.getSign_num()));
                            pointTV.setText("当前金币：" + signMesg.getUser_points());
                        } else {
                            // Also reached when recontent is present but its list is empty.
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }
}
