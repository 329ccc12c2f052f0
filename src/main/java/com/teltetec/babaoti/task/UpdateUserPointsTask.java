/*
 * Fetches the current user from the server on a background thread, passes the first returned
 * record to save, and sends a local broadcast only when that worked. Subclasses change what is
 * kept by overriding save, which runs on the worker thread before onPostExecute. The task shows
 * nothing and reports failure only by skipping the broadcast.
 */
package com.teltetec.babaoti.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * 更新用户积分任务：在后台重新读取当前用户（getUserInfo），把积分写回 Hawk "user_msg"，
 * 再发送本地广播 "com.xmsjyl.kaoshibang.userUpdate" 让显示积分的界面刷新。不显示任何提示。
 */
public class UpdateUserPointsTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "UpdateUserPointsTask";
    private Context context;
    private OkHttpClient okHttpClient;

    public UpdateUserPointsTask(Context context) {
        this.context = context;
        okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "getUserInfo")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String json = response.body().string();
            ALog.json(TAG, json);
            ApiResponse<UserInfo> apiResponse = new Gson().fromJson(json,
                    new TypeToken<ApiResponse<UserInfo>>() {
                    }.getType());
            if (apiResponse.getRecode().equals("2000")) {
                // The first record of relist is taken as the user; an empty list throws, and the
                // catch turns that into false.
                save(apiResponse.getRecontent().getRelist().get(0));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other recode, a network or parse error, or an exception from save ends here, so no
        // broadcast is sent.
        return false;
    }

    /**
     * Only the points are copied into the stored user.
     */
    protected void save(UserInfo fresh) {
        // This reads, changes and writes back the stored user, so every other field keeps its
        // stored value.
        UserInfo old = Hawk.get("user_msg");
        old.setUser_points(fresh.getUser_points());
        Hawk.put("user_msg", old);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        // Receivers refresh only after save has already written the new points.
        if (ok) {
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.userUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
