/*
 * Sends an applaud for one answer to the server behind a non-cancelable spinner. The three
 * AsyncTask steps run in order: the dialog opens on the main thread, the form POST runs off it and
 * returns 1 for success or 0, then the dialog is dismissed, the Listener is called, a toast is
 * shown and, only when the result is 1, a local broadcast goes out. errorMsg carries the failure
 * text across threads.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.AnswerItem;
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

public class ApplaudAnswerTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "ApplaudAnswerTask";

    /**
     * Holds the default failure text; it is replaced only when the server answers with a non-2000
     * recode that includes errorMsg.
     */
    private String errorMsg = "请求错误！";

    private ProgressDialog progressDialog;

    private OkHttpClient okHttpClient;

    private AnswerItem item;

    private Context context;

    private Listener listener;

    public ApplaudAnswerTask(AnswerItem item, Context context, Listener listener) {
        this.item = item;
        this.context = context;
        this.listener = listener;
        okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(context.getString(R.string.request_data));
        // Not cancelable, so the user waits for the request to finish.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Form fields: funName selects the server operation, credentials come from Hawk (an empty
        // string when absent), and qaConId is the answer id as text.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "doApplaudQa")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("qaConId", String.valueOf(item.getId()))
                .build();

        Request rdRequest = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        try {
            // execute() blocks the calling thread, which here is the AsyncTask worker.
            Response rdResponse = okHttpClient.newCall(rdRequest).execute();
            String jsonStr = rdResponse.body().string();
            ALog.json(TAG, jsonStr);
            JSONObject object = new JSONObject(jsonStr);
            // Example: recode "2000" returns 1; another recode with errorMsg present returns 0
            // carrying that message; a body that isn't JSON returns 0 with the default.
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

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The listener is called first and receives the same item that was passed in, unchanged by
        // this task.
        if (result == 1) {
            if (listener != null) {
                listener.onSuccess(item);
            }

            ToastUtil.show(context, "成功点赞");

            // Receivers listening for the applaud action through LocalBroadcastManager get an
            // intent with no extras.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.qa.answer.applaud");
            localBroadcastManager.sendBroadcast(intent);
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    public interface Listener {
        void onSuccess(AnswerItem item);
        void onFailed(String errorMsg);
    }
}
