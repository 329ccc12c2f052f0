/*
 * Toggles a question's collected state on the server and mirrors the change on the item.
 * store_status "0" selects doStoreQa and anything else doCancelStoreQa; after a 2000 recode,
 * onPostExecute flips the status between "0" and "1", then calls the Listener and broadcasts
 * locally. A spinner blocks input for the whole request, and errorMsg carries the failure text to
 * the main thread.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.QuestionItem;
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

public class CollectQATask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "CollectQATask";

    /**
     * Default shown if the call throws or the reply lacks errorMsg.
     */
    private String errorMsg = "请求错误！";

    private ProgressDialog progressDialog;

    private OkHttpClient okHttpClient;

    private QuestionItem item;

    private Context context;

    private Listener listener;

    public CollectQATask(QuestionItem item, Context context, Listener listener) {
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
        progressDialog.setCancelable(false);
        // Neither the back key nor outside taps dismiss it; only onPostExecute does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        String funName;
        // The decision uses the status at run time; it is read again in onPostExecute, and nothing
        // in this task changes it in between.
        if (item.getStore_status().equals("0")) {
            funName = "doStoreQa";
        } else {
            funName = "doCancelStoreQa";
        }

        // qaId is String.valueOf(getId()); credentials are Hawk values or empty strings.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("qaId", String.valueOf(item.getId()))
                .build();

        Request rdRequest = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();

        try {
            Response rdResponse = okHttpClient.newCall(rdRequest).execute();
            String jsonStr = rdResponse.body().string();
            ALog.json(TAG, jsonStr);
            JSONObject object = new JSONObject(jsonStr);
            // Example: recode "2000" returns 1; any other recode returns 0 with the server's
            // errorMsg; an IOException returns 0 with the default.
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

        if (result == 1) {
            // The toast is chosen from the old status, then the status is set to the opposite: "0"
            // becomes "1", and anything else becomes "0".
            if (item.getStore_status().equals("0")) {
                ToastUtil.show(context, "收藏成功");
                item.setStore_status("1");
            } else {
                ToastUtil.show(context, "取消收藏成功");
                item.setStore_status("0");
            }

            // Runs after the flip, so onSuccess sees the new store_status.
            if (listener != null) {
                listener.onSuccess(item);
            }

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.qa.collection");
            localBroadcastManager.sendBroadcast(intent);
        } else {
            // On failure the item is left as it was.
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    /**
     * Both methods are called on the main thread; onFailed gets the text that is also toasted.
     */
    public interface Listener {
        void onSuccess(QuestionItem item);
        void onFailed(String errorMsg);
    }
}
