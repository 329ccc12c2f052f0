/*
 * Spends two points on the server and then copies a local document into the export directory under
 * its remote file name. doInBackground posts a point deduction. Only on recode "2000" does it
 * lower the cached user's points by 2 and run exportFile, which finds a DocumentRecord whose
 * local_url contains the file name and names the copy after the last segment of its decoded
 * remote_url. Result 1 is success, -1 a failed copy, -2 no matching record or a DB error, and 0 a
 * refused or failed request. onPostExecute shows a toast, informs the listener and, for every
 * nonzero result, broadcasts a user update because points were already spent.
 */
package com.teltetec.babaoti.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.helper.DBHelper;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.DialogUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导出文件
 */
public class ExportFileTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "ExportFileTask";
    private OkHttpClient okHttpClient;
    private String path;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Kept when the request fails or the export returns -1 or -2, so those cases show this generic
     * text; a refusal replaces it with the server's errorMsg.
     */
    private String errorMsg = "请求错误！";
    private Listener listener;
    private String exportPath;

    public ExportFileTask(String path, Context context, Listener listener) {
        this.path = path;
        this.context = context;
        this.listener = listener;
        this.okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtil.createLoadingDialog(context, "正在导出...");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doAddPoint")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("point", String.valueOf(-2))
                .add("info", "文档导出").build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(requestBody).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            String json = response.body().string();
            ALog.json(TAG, json);
            JSONObject object = new JSONObject(json);
            if (object.getString("recode").equals("2000")) {
                //扣除积分成功，导出文件
                UserInfo userInfo = Hawk.get("user_msg");
                // The local copy in Hawk is kept in step with the server without fetching the user
                // again.
                userInfo.setUser_points(userInfo.getUser_points() - 2);
                Hawk.put("user_msg", userInfo);
                // From here the export codes 1, -1 or -2 replace the 0 that means no points were
                // spent.
                return exportFile();
            } else {
                errorMsg = object.getString("errorMsg");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 0 means the server did not confirm the deduction, so onPostExecute sends no user-update
        // broadcast.
        return 0;
    }

    private int exportFile() throws UnsupportedEncodingException {
        String[] strArray = path.split("/");
        int length = strArray.length;
        // Example: "/sdcard/docs/b.pdf" yields "b.pdf".
        String fileName = strArray[length - 1];
        DbUtils db = DBHelper.getDbUtils();
        try {
            // The like match can return several records; only the first is used to name the
            // export.
            List<DocumentRecord> moduleList = db.findAll(Selector.from(DocumentRecord.class).where("local_url", "like", "%" + fileName + "%"));
            if (moduleList != null && moduleList.size() > 0) {
                // The remote url is URL-decoded as UTF-8 so the exported name is readable, e.g.
                // "a%20b.pdf" becomes "a b.pdf".
                String relPath = URLDecoder.decode(moduleList.get(0).getRemote_url(), "utf-8");
                ALog.d("relPath" + relPath);
                String[] array = relPath.split("/");
                String relFileName = array[array.length - 1];
                exportPath = FileUtils.getExportFilePath() + "/" + relFileName;
                // Copies to the export directory under the remote name; 1 on success, -1 if the
                // copy reports failure.
                return FileUtils.copyFile(path, exportPath) ? 1 : -1;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // No record, or a database error, gives -2 after the points were already deducted.
        return -2;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == 1) {
            if (listener != null) {
                listener.onSuccess();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ToastUtil.show(context, "文件导出成功，请到" + exportPath + " 查看！");
        } else {
            if (listener != null) {
                listener.onFailed(errorMsg);
            }
            ToastUtil.show(context, errorMsg);
        }

        // Any nonzero result followed a successful deduction, so listeners refresh the user's
        // points even when the copy failed.
        if (result != 0) {
            //更新用户信息
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.userUpdate");
            manager.sendBroadcast(intent);
        }
    }

    public interface Listener {
        public void onSuccess();

        public void onFailed(String message);
    }
}
