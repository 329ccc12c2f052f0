/*
 * Shows three tasks for the stored user: a daily sign-in, a profile-completion check and sharing
 * an invite code. Two per-user keys are kept in Hawk: the sign-in streak under "user_sign_in_num"
 * plus the user id, and the last sign-in day under "user_last_sign_in_date" plus the user id; the
 * profile itself is kept under "user_msg". onCreate loads the profile, onCreateView binds the
 * views and draws them, onActivityCreated builds the HTTP client and asks the server for today's
 * sign-in state if none is stored, and onResume reloads and redraws. Both requests parse their
 * reply on OkHttp's thread and post the UI and Hawk updates to a main-looper Handler.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.UserInfoEditActivity;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.SignMesg;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.DialogUtil;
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
import java.util.List;

public class MyMissionFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MyMissionFragment";
    /**
     * Fixed share text; onClick appends the user's spread code to the end of it before handing it
     * to ShareDialog.
     */
    private final String SHARE_CONTENT = "霸宝题, 超级实用的学习神器, 不仅可以下载优质学习文档, 还提供贴心的刷题功能与在线问答, 妈妈再也不用担心我的学习了, 这么好用的工具必须力荐哦~~~\n" +
            "下载地址:http://www.app-download.example\n注册的时候记得输入我的霸宝题邀请码:";
    /**
     * All three task rows are clickable and routed through onClick; the profile row is disabled
     * once the profile counts as complete.
     */
    private RelativeLayout missionOneLayout, missionTwoLayout;//签到，完善信息，分享领积分
    /**
     * Each task has a done/undo pair of labels, and updateView and updateViewMissionOne make
     * exactly one label of each pair visible.
     */
    private TextView missionOneDoneTV, missionOneUndoTV, missionTwoDoneTV, missionTwoUndoTV, missionThreeTV;
    private UserInfo userInfo;

    private OkHttpClient okHttpClient;
    private ProgressDialog dialog;
    /**
     * The pattern keeps only year, month and day, so any two times on the same calendar day format
     * to the same string, and a plain string comparison tests for the same day.
     */
    private final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Cached by updateViewMissionOne; onActivityCreated uses it to skip the server query, and
     * onClick uses it to pick between opening the sign-in screen and signing in.
     */
    private boolean isSignIn = false;
    private Gson gson = new Gson();

    public static MyMissionFragment newInstance() {
        MyMissionFragment fragment = new MyMissionFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk must be initialised before the get below, and userInfo is read here because every
        // later method calls methods on it.
        Hawk.init(getActivity()).build();
        userInfo = Hawk.get("user_msg");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_mission_layout, container, false);
        missionOneLayout = (RelativeLayout) view.findViewById(R.id.rl_mission_one);
        missionOneLayout.setOnClickListener(this);
        missionTwoLayout = (RelativeLayout) view.findViewById(R.id.rl_mission_two);
        missionTwoLayout.setOnClickListener(this);
        view.findViewById(R.id.rl_mission_three).setOnClickListener(this);

        missionOneDoneTV = (TextView) view.findViewById(R.id.tv_one_done);
        missionOneUndoTV = (TextView) view.findViewById(R.id.tv_one_undo);
        missionTwoDoneTV = (TextView) view.findViewById(R.id.tv_two_done);
        missionTwoUndoTV = (TextView) view.findViewById(R.id.tv_two_undo);
        missionThreeTV = (TextView) view.findViewById(R.id.tv_three);
        // Runs after all the views are bound, because updateView writes to every one of them.
        updateView();
        return view;
    }

    /**
     * Redraws all three tasks from the current userInfo and the Hawk keys; it is called at view
     * creation and on every resume.
     */
    private void updateView() {
        updateViewMissionOne();//签到任务
        //完善信息任务
        if (checkUserMesgComplete()) {
            // A disabled row no longer delivers clicks, so a complete profile stops opening the
            // edit screen.
            missionTwoLayout.setEnabled(false);
            missionTwoDoneTV.setVisibility(View.VISIBLE);
            missionTwoUndoTV.setVisibility(View.GONE);
        } else {
            missionTwoDoneTV.setVisibility(View.GONE);
            missionTwoUndoTV.setVisibility(View.VISIBLE);
        }

        //分享的邀请码
        missionThreeTV.setText("邀请ID：" + userInfo.getSpread_code());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the profile so that any change written to "user_msg" while the fragment was in
        // the background, for example from the edit screen, is shown.
        userInfo = Hawk.get("user_msg");
        updateView();
    }

    private void updateViewMissionOne() {
        // Sets the cached flag from the stored last sign-in day before choosing which label to
        // show.
        isSignIn = checkSignin();//签到任务
        if (isSignIn) {
            // The streak is read under the per-user key that the two network callbacks write, and
            // it is unboxed straight into an int.
            int signNum = Hawk.get("user_sign_in_num" + userInfo.getPk_kst_user_list());
            missionOneDoneTV.setText(String.format("连续签到%d天", signNum));
            missionOneDoneTV.setVisibility(View.VISIBLE);
            missionOneUndoTV.setVisibility(View.GONE);
        } else {
            missionOneDoneTV.setVisibility(View.GONE);
            missionOneUndoTV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client is only created here, after the view exists, so signIn and getSignInMesg
        // depend on this step having run first.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        // A sign-in date stored for today already settles the task, so the server is only asked
        // when the local record does not show today.
        if (!isSignIn) {
            getSignInMesg();//获取签到标识
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_mission_one:
                // Once signed in today, tapping opens the sign-in screen instead of sending a
                // second sign-in request.
                if (isSignIn) {
                    goSigninActivity();
                } else {
                    signIn();
                }
                break;
            case R.id.rl_mission_two:
                Intent intent = new Intent(getActivity(), UserInfoEditActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.rl_mission_three:
                // The invite code is appended to SHARE_CONTENT, so the shared text ends with the
                // user's own code.
                new ShareDialog(getActivity(), SHARE_CONTENT + userInfo.getSpread_code()).show();
                break;
            default:
                break;
        }
    }

    //判断个人信息是否完整
    private boolean checkUserMesgComplete() {
        // The profile counts as complete only when school, name and city are all non-null and
        // non-empty; one missing field leaves the task undone.
        return (!StringUtils.isNullOrEmpty(userInfo.getUser_school())) &&
                (!StringUtils.isNullOrEmpty(userInfo.getUser_name())) &&
                (!StringUtils.isNullOrEmpty(userInfo.getUser_city()));
    }

    //检查当天是否签到
    private boolean checkSignin() {
        boolean isSign = false;
        // A missing or empty stored date means no sign-in has been recorded for this user, so the
        // method returns false.
        String lastDate = Hawk.get("user_last_sign_in_date" + userInfo.getPk_kst_user_list());
        if (!StringUtils.isNullOrEmpty(lastDate)) {
            // Today's date is formatted with the same pattern used when saving, so equal strings
            // mean the last sign-in happened today.
            String currentDate = Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT);
            if (currentDate.equals(lastDate)) {
                isSign = true;
            }
        }
        return isSign;
    }

    //签到
    private void signIn() {
        // The dialog is kept in a field so that the callbacks below can dismiss it when the
        // request ends.
        dialog = DialogUtil.createLoadingDialog(getActivity(), "签到中...");
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "doSignIn2")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // OkHttp calls back on a background thread; posting through this main-looper Handler
            // moves all view and toast work back onto the UI thread.
            Handler handler = new Handler(getLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the callback runs the fragment may be detached, and then
                        // there is no activity to show the error on.
                        if (getActivity() == null) return;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.httpError));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseBody = response.body().string();
                ALog.json(TAG, responseBody);
                Type type = new TypeToken<ApiResponse<UserInfo>>() {
                }.getType();
                final ApiResponse<UserInfo> apiResponse;
                try {
                    // A malformed or empty reply is sent to onFailure, so the user sees the same
                    // network-error message as for a failed connection.
                    apiResponse = gson.fromJson(responseBody, type);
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
                        Recontent<UserInfo> recontent = apiResponse.getRecontent();
                        // The server's result is the first element of relist; a missing or empty
                        // list takes the else branch and only shows the server message.
                        if (recontent != null && (recontent.getRelist() != null) && (recontent.getRelist().size() != 0)) {
                            List<UserInfo> relist = recontent.getRelist();
                            UserInfo signinReturn = relist.get(0);
                            ALog.d(TAG, "=========recode: relist size:" + relist.size());
                            // The profile is read fresh from Hawk instead of the field, so the
                            // streak and points are written onto the currently stored copy.
                            UserInfo userInfoDB = Hawk.get("user_msg");
                            //连续签到数更新到userInfo
                            userInfoDB.setSign_num(signinReturn.getSign_num());
                            //当前积分加上本次签到积分
                            userInfoDB.setUser_points(userInfoDB.getUser_points() + signinReturn.getUser_points());
                            userInfo = userInfoDB;
                            Hawk.put("user_msg", userInfoDB);
                            //连续签到数单独保存
                            Hawk.put("user_sign_in_num" + userInfo.getPk_kst_user_list(), signinReturn.getSign_num());
                            //签到后保存签到时间，每次onResume时会检查签到时间
                            Hawk.put("user_last_sign_in_date" + userInfo.getPk_kst_user_list(), Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT));
                            //每次签到后更新界面
                            updateViewMissionOne();
                            // A local broadcast is sent only when this sign-in earned points, so
                            // that other screens listening for this action can reload the user
                            // data.
                            if (signinReturn.getUser_points() != 0) {
                                Intent intent = new Intent();
                                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
                                intent.setAction("com.xmsjyl.kaoshibang.userUpdate");
                                mLocalBroadcastManager.sendBroadcast(intent);
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        } else {
                            // When the server returned no result the dialog is closed directly and
                            // the server's message is shown.
                            dialog.dismiss();
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }

    /**
     * Both branches return the main looper; the null check lets a Handler still be built when the
     * fragment has no activity.
     */
    private Looper getLooper() {
        if (getActivity() == null) {
            return Looper.getMainLooper();
        } else {
            return getActivity().getMainLooper();
        }
    }

    /**
     * Opens MoreSubActivity with the "type" extra set to the sign-in value, with the same slide
     * animation as the profile screen.
     */
    private void goSigninActivity() {
        Intent intent = new Intent(getActivity(), MoreSubActivity.class);
        intent.putExtra("type", "签到");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 从服务器获取签到标识
     */
    private void getSignInMesg() {
        // Asks the server for the user's streak and today's status, using the same user id and
        // keyword from Hawk as signIn.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getSignInfo")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();

        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // The dialog is checked for null here because this request can finish
                        // before signIn has ever created one.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.httpError));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseBody = response.body().string();
                ALog.json(TAG, responseBody);
                Type type = new TypeToken<ApiResponse<SignMesg>>() {
                }.getType();
                final ApiResponse<SignMesg> apiResponse;
                try {
                    apiResponse = gson.fromJson(responseBody, type);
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
                        Recontent<SignMesg> recontent = apiResponse.getRecontent();
                        if (recontent != null && (recontent.getRelist() != null) && (recontent.getRelist().size() != 0)) {
                            SignMesg signMesg = recontent.getRelist().get(0);
                            //连续签到数单独保存
                            Hawk.put("user_sign_in_num" + userInfo.getPk_kst_user_list(), signMesg.getSign_num());
                            // A non-zero status means the server already has today's sign-in, so
                            // today's date is stored and checkSignin will report it.
                            if (signMesg.getUser_status() != 0) {
                                //已签到时保存签到时间，每次onResume时会检查签到时间
                                Hawk.put("user_last_sign_in_date" + userInfo.getPk_kst_user_list(), Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT));
                            }
                            // Redraws only the sign-in task, which also refreshes isSignIn from
                            // the date that may have just been stored.
                            updateViewMissionOne();
                        } else {
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }
}
