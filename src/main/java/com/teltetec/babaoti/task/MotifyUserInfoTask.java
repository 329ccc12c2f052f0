/*
 * Uploads the non-empty fields of a UserInfo, merges the server's answer into the cached user in
 * Hawk, and broadcasts which fields changed. For each non-empty field, doInBackground adds it to
 * the form and puts a true extra of the same name into the shared intent; onPostExecute sends that
 * intent as a user-update broadcast only on success. On recode "2000", the cached "user_msg" takes
 * grade, name, city and school from the first returned entry and the head photo from the submitted
 * one, and that merged object goes to onSuccess. Result 1 is success; 0 is a refusal or an IO or
 * JSON error, with errorMsg taken from the server's remsg or left at the default.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 修改用户信息任务
 */
public class MotifyUserInfoTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "MotifyUserInfoTask";
    private OkHttpClient okHttpClient;
    private ProgressDialog progressDialog;
    private Context context;
    private String errorMsg = "请求错误！";
    private Listener listener;
    /**
     * Holds the submitted values at first; on success it is replaced by the merged cached user
     * that onSuccess receives.
     */
    private UserInfo userInfo;
    private String dataId;
    /**
     * Filled with flags on the background thread and sent from onPostExecute, so receivers learn
     * which fields were submitted.
     */
    Intent intent = new Intent();

    public MotifyUserInfoTask(UserInfo userInfo, Context context, Listener listener) {
        this.context = context;
        this.userInfo = userInfo;
        this.listener = listener;
        this.okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(context.getString(R.string.request_data));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("funName", "doUpUserInfo")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""));
        // Empty fields are left out of the form and the intent; e.g. only a new name sends
        // userName and sets the extra "userName" to true.
        if (!StringUtils.isNullOrEmpty(userInfo.getUser_school())) {
            builder.add("userSchool", userInfo.getUser_school());
            intent.putExtra("userSchool", true);
        }
        if (!StringUtils.isNullOrEmpty(userInfo.getUser_city())) {
            builder.add("userCity", userInfo.getUser_city());
            intent.putExtra("userCity", true);
        }

        if (!StringUtils.isNullOrEmpty(userInfo.getUser_grade())) {
            builder.add("userGrade", userInfo.getUser_grade());
            intent.putExtra("userGrade", true);
        }

        if (!StringUtils.isNullOrEmpty(userInfo.getUser_name())) {
            builder.add("userName", userInfo.getUser_name());
            intent.putExtra("userName", true);
        }

        if (!StringUtils.isNullOrEmpty(userInfo.getHead_photo())) {
            builder.add("headPhoto", userInfo.getHead_photo());
            intent.putExtra("headPhoto", true);
        }
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL)
                .post(requestBody).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String json = response.body().string();
            ALog.json(TAG, json);
            Type type = new TypeToken<ApiResponse<UserInfo>>() {
            }.getType();
            Gson gson = new Gson();
            ApiResponse<UserInfo> apiResponse = gson.fromJson(json, type);
            // Success needs recode "2000"; the cached user is then updated from the first relist
            // entry.
            if (apiResponse.getRecode().equals("2000")) {
                Recontent<UserInfo> recontent = apiResponse.getRecontent();
                UserInfo newUserInfo = recontent.getRelist().get(0);
                if (newUserInfo != null) {
                    UserInfo oldUserInfo = Hawk.get("user_msg");
                    // The head photo comes from the request, not the reply, and is only
                    // overwritten when one was submitted.
                    if (!StringUtils.isNullOrEmpty(userInfo.getHead_photo())) {
                        oldUserInfo.setHead_photo(userInfo.getHead_photo());
                    }
                    // These four fields are copied from the server reply whether or not they were
                    // part of this update.
                    oldUserInfo.setUser_grade(newUserInfo.getUser_grade());
                    oldUserInfo.setUser_name(newUserInfo.getUser_name());
                    oldUserInfo.setUser_city(newUserInfo.getUser_city());
                    oldUserInfo.setUser_school(newUserInfo.getUser_school());
                    userInfo = oldUserInfo;
                    Hawk.put("user_msg", userInfo);
                }
                return 1;
            } else {
                // This reply's message field is remsg, not errorMsg as in the other tasks.
                errorMsg = apiResponse.getRemsg();
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == 1) {
            if (listener != null) {
                listener.onSuccess(userInfo);
            }
            ToastUtil.show(context, "操作成功");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            // The broadcast carries the flags set in doInBackground, telling receivers which
            // fields were submitted.
            intent.setAction("com.xmsjyl.kaoshibang.userUpdate");
            manager.sendBroadcast(intent);
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    public interface Listener {
        public void onSuccess(UserInfo userInfo);

        public void onFailed(String message);
    }
}
