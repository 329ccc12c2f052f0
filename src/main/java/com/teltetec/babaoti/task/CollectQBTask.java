/*
 * Toggles the saved (favourite) state of one exercise on the server and mirrors the result
 * locally. The constructor stores the exercise, context and listener and gets an OkHttp client
 * from OKHttpUtil. onPreExecute shows a spinner that cannot be dismissed. doInBackground picks the
 * add or the cancel request from the current store status and posts it. onPostExecute flips that
 * status, notifies the listener and sends a local broadcast on success, or passes on the error
 * text on failure. The errorMsg field carries the server's message from the background thread to
 * the UI thread.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.Exercise;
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

public class CollectQBTask extends AsyncTask<Void, Integer, Integer>{
    private static final String TAG = "CollectQBTask";
    private Exercise exercise;
    private Context context;
    private OkHttpClient okHttpClient;
    private ProgressDialog progressDialog;
    /**
     * Kept as is when the request throws or the reply is not the expected JSON; replaced by the
     * server's errorMsg only when recode is something other than "2000".
     */
    private String errorMsg = "请求错误！";
    private Listener listener;

    public CollectQBTask(Exercise exercise,Context context,Listener listener){
        this.exercise = exercise;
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
        // Neither the back key nor an outside touch closes the dialog, so it stays up until
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String funName = "";
        // Any status other than "0", "1" included, sends the cancel request.
        if(exercise.getStore_status().equals("0")) { //未收藏
            funName = "doAddStoreQue";
        }else {
            funName = "doCancelStoreQue";
        }
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", Hawk.get("user_id",""))
                .add("keyWord",Hawk.get("key_word",""))
                .add("queId",String.valueOf(exercise.getId()))
                .build();

        Request rdRequest = new Request.Builder().url(APIUtils.BASE_URL).post(requestBody).build();
        try {
            Response rdResponse = okHttpClient.newCall(rdRequest).execute();
            String jsonStr = rdResponse.body().string();
            ALog.json(TAG,jsonStr);
            JSONObject jsonObj = new JSONObject(jsonStr);
            // getString throws JSONException when the key is absent, which is caught below, so a
            // missing recode also ends in 0.
            String recode = jsonObj.getString("recode");
            if(recode.equals("2000")){
                return 1;
            }else {
                errorMsg = jsonObj.getString("errorMsg");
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
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        // The status is flipped only here, after success, so this check still sees the value that
        // chose the request: "0" meant an add and now becomes "1".
        if(result ==1){
            if(exercise.getStore_status().equals("0")){//未收藏
                ToastUtil.show(context,"收藏成功");
                exercise.setStore_status("1");
            }else{
                ToastUtil.show(context,"取消收藏成功");
                exercise.setStore_status("0");
            }
            if(listener!=null)
                listener.onSuccess(exercise);
            // Sent after the listener runs, carrying the question id and the already flipped
            // status to any local receivers of this action.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.qb.collection");
            intent.putExtra("queId",exercise.getId());
            intent.putExtra("storeStatus",exercise.getStore_status());
            localBroadcastManager.sendBroadcast(intent);

        }else{
            // On failure the stored status is left unchanged, and the listener and the toast get
            // the same errorMsg.
            if(listener!=null)
                listener.onFailed(errorMsg);
            ToastUtil.show(context, errorMsg);
        }

    }

    /**
     * Both callbacks run on the main thread from onPostExecute; onSuccess receives the same
     * Exercise instance, already updated.
     */
    public interface Listener{
        void onSuccess(Exercise exercise);
        void onFailed(String mesg);
    }
}
