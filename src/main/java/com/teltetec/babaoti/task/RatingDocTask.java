/*
 * Sends one score for a document to the server in the background while a non-cancelable progress
 * dialog blocks the screen. doInBackground returns 1 on success or 0 on failure, leaving the
 * reason in errorMsg. onPostExecute then dismisses the dialog, calls the optional listener and
 * shows a toast, and on success it also sends a local broadcast. The context must be able to host
 * a dialog, since onPreExecute shows one from it.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DocumentItem;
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

import org.json.JSONObject;

/**
 * 文档评分任务：把评分（doAddScoreData）发给服务器，成功后发送本地广播
 * "com.xmsjyl.kaoshibang.rating"，文档列表收到后重新加载。
 */
public class RatingDocTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "RatingDocTask";

    /**
     * Default failure text, replaced by the server's errorMsg when it sends one.
     */
    private String errorMsg = "请求错误！";

    private ProgressDialog progressDialog;

    private OkHttpClient okHttpClient;

    /**
     * Sent as its float text, so 4f goes out as "4.0" and 4.5f as "4.5".
     */
    private float rating;

    private DocumentItem doc;

    private Context context;

    private Listener listener;

    public RatingDocTask(float rating, DocumentItem doc, Context context, Listener listener) {
        this.rating = rating;
        this.doc = doc;
        this.context = context;
        this.listener = listener;
        okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.request_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The stored user id and key word default to empty strings when nothing is stored.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "doAddScoreData")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("dataId", doc.getId())
                .add("score", String.valueOf(rating))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String jsonStr = response.body().string();
            ALog.json(TAG, jsonStr);
            JSONObject object = new JSONObject(jsonStr);
            if (object.getString("recode").equals("2000")) {
                return 1;
            }
            // A reply without errorMsg throws here, and the catch keeps the default text.
            errorMsg = object.getString("errorMsg");
        } catch (Exception e) {
            // Network and parse failures also end as 0 with the default message.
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
        // The listener is notified before the toast and the broadcast, and it receives the same
        // document object that was passed in.
        if (result == 1) {
            if (listener != null) {
                listener.onSuccess(doc);
            }
            ToastUtil.show(context, "评分成功");
            // The document lists reload on this action, which brings the new average score.
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.rating");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            // The toast is shown on failure even when a listener has already handled the message.
            ToastUtil.show(context, errorMsg);
        }
    }

    public interface Listener {
        void onSuccess(DocumentItem doc);
        void onFailed(String errorMsg);
    }
}
