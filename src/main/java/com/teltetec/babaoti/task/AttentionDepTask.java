/*
 * Toggles whether the user follows a department, choosing follow or unfollow from the item's
 * focus_status. Before any request, unfollowing is refused when the stored follow count is 1 or
 * less, which returns -999 with a fixed message. onPostExecute flips focus_status only after
 * server success, then notifies the Listener and sends a local broadcast; every result other than
 * 1, including -999, takes the failure path.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DepartmentInfo;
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

public class AttentionDepTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "CollectDocTask";

    /**
     * Overwritten by the local rule message or by the server's errorMsg, or kept as the default on
     * exceptions.
     */
    private String errorMsg = "请求错误！";

    private ProgressDialog progressDialog;

    private OkHttpClient okHttpClient;

    private DepartmentInfo dep;

    private Context context;

    private Listener listener;

    public AttentionDepTask(DepartmentInfo dep, Context context, Listener listener) {
        this.dep = dep;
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
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        String funName;
        // "1" means the department is currently followed, so the request is an unfollow; any other
        // value asks to follow.
        if (dep.getFocus_status().equals("1")) {
            // department_focus_num defaults to 0 when unset. Example: a count of 2 allows
            // doNoFocusDepart; a count of 1 or 0 returns -999 without any network call.
            int foucs_num = Hawk.get("department_focus_num", 0);
            if (foucs_num <= 1) {
                errorMsg = "至少要关注一个机构";
                // -999 is distinct from the 0 used for server or network failure, though
                // onPostExecute treats both as failure.
                return -999;
            } else {
                funName = "doNoFocusDepart";
            }
        } else {
            funName = "doFocusDepart";
        }
        // departId is sent as returned by getId(), with credentials from Hawk or empty strings.
        RequestBody body = new FormEncodingBuilder()
                .add("funName", funName)
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("departId", dep.getId())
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
            // Only recode "2000" is success; a missing errorMsg key throws JSONException and keeps
            // the earlier message.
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
            // focus_status still holds the pre-request value here, so the toast matches the action
            // that was sent; the status is then flipped so the listener sees the new state.
            if (dep.getFocus_status().equals("1")) {
                ToastUtil.show(context, "取消关注成功");
                dep.setFocus_status("0");
            } else {
                ToastUtil.show(context, "关注成功");
                dep.setFocus_status("1");
            }

            if (listener != null) {
                listener.onSuccess(dep);
            }

            // This task never changes the stored department_focus_num, and the broadcast carries
            // only its action.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.attention");
            localBroadcastManager.sendBroadcast(intent);
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }
    }

    /**
     * Called on the main thread; onSuccess receives the same DepartmentInfo, already updated.
     */
    public interface Listener {
        void onSuccess(DepartmentInfo dep);
        void onFailed(String errorMsg);
    }
}
