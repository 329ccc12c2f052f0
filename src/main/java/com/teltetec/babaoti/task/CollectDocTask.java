/*
 * Adds a document to the user's collection or removes it, based on its store_status, behind a
 * blocking spinner. The id is captured in the constructor, the background step picks
 * doAddStoreData or doCancelStoreData and posts it, and onPostExecute calls the Listener, toasts
 * and, on success, broadcasts. This task never writes store_status back to the item.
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

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectDocTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "CollectDocTask";

    private String errorMsg = "请求错误！";

    private ProgressDialog progressDialog;

    private OkHttpClient okHttpClient;

    private DocumentItem doc;

    private Context context;

    private Listener listener;

    /**
     * Copied from doc at construction; it stays null when doc is null.
     */
    private String dataId;

    public CollectDocTask(DocumentItem doc, Context context, Listener listener) {
        this.doc = doc;
        this.context = context;
        this.listener = listener;
        if (doc != null) {
            this.dataId = doc.getId();
        }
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
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        String funName;
        // "0" means not yet collected, so the request adds the document; any other value, such as
        // "1", cancels.
        if (doc.getStore_status().equals("0")) {
            funName = "doAddStoreData";
        } else {
            funName = "doCancelStoreData";
        }
        // dataId is the value read in the constructor, so later changes to doc's id are not sent.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("dataId", dataId)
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
            // Only recode "2000" returns 1; other codes take the server's errorMsg, and a missing
            // key or a non-JSON body leaves the default with 0.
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
            // The listener runs before the toast choice below, so if it changes store_status, the
            // other message is shown.
            if (listener != null) {
                listener.onSuccess(doc);
            }

            // With the status unchanged, "0" gives the collected toast and anything else a generic
            // success toast.
            if (doc.getStore_status().equals("0")) {
                ToastUtil.show(context, "收藏成功");
            } else {
                ToastUtil.show(context, "操作成功");
            }

            // Sent only on success, as an action-only local broadcast.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.collection");
            localBroadcastManager.sendBroadcast(intent);
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    /**
     * onSuccess gets doc with its store_status as it was before the request.
     */
    public interface Listener {
        void onSuccess(DocumentItem doc);
        void onFailed(String errorMsg);
    }
}
