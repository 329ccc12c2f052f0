/*
 * Sends an old and a new password to the server and reports the outcome. Callers must run it as
 * execute(oldPass, newPass), since doInBackground reads params[0] and params[1]. A non-cancelable
 * spinner is shown before the request; onPostExecute dismisses it, calls the listener and shows a
 * toast. Result 1 means the reply carried recode "2000"; 0 covers a refusal and any network or
 * JSON error.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.teltetec.babaoti.R;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPwdTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "ModifyPwdTask";
    private OkHttpClient okHttpClient;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Shown and passed to onFailed when the request or parsing fails; a server refusal replaces it
     * with the reply's errorMsg.
     */
    private String errorMsg = "请求错误！";
    private Listener listener;

    public ModifyPwdTask(Context context, Listener listener) {
        this.context = context;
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
        // Neither back nor outside touches close the dialog, so it stays until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doChangePass")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("oldPass", params[0]).add("newPass", params[1])
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL)
                .post(requestBody).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String json = response.body().string();
            ALog.json(TAG, json);
            JSONObject object = new JSONObject(json);
            // Only recode "2000" counts as success; any other code or a missing field ends in 0.
            if (object.getString("recode").equals("2000")) {
                return 1;
            } else {
                errorMsg = object.getString("errorMsg");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on refusal, IOException or JSONException alike; errorMsg tells them apart.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The dialog is created in onPreExecute, which always runs before this callback.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == 1) {
            if (listener != null) {
                listener.onSuccess();
            }
            ToastUtil.show(context, "操作成功");
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    public interface Listener {
        public void onSuccess();

        public void onFailed(String message);
    }
}
