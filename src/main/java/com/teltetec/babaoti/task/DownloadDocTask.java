/*
 * Registers a download with the server and then fetches a document file, encrypting it as it is
 * written to disk. The constructor signs the document's source into a private download URL with
 * KeyGen, and onPreExecute shows a cancellable progress dialog. doInBackground posts a
 * download-history request and then streams the file through an AES encrypting stream.
 * onPostExecute maps the integer result: on success it may update points, calls the listener and
 * broadcasts; on failure it shows a message, deletes the file and calls the listener. The isStop
 * flag, set by the dialog's cancel listener and read by the copy loop, is how a user stops a
 * download partway.
 */
package com.teltetec.babaoti.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.util.AESUtils;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.KeyGen;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.Static;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.CommonProgressDialog;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDocTask extends AsyncTask<Void,Integer,Integer>{
    private static final String TAG = "DownloadDocTask";
    private KeyGen keyGen;
    private CommonProgressDialog mDialog;
    private DocumentItem doc;
    private Context context;
    private String filePath;
    private DownloadListener downloadListener;
    /**
     * Starts true, is set false in onPreExecute and true again on cancel; onPostExecute checks it
     * before the result, so a cancelled run counts as cancelled even when the result is 0.
     */
    private boolean isStop = true;

    private OkHttpClient okHttpClient;
    private String dataId;
    private String url = "";

    public DownloadDocTask(DocumentItem document,String path,Context context,DownloadListener listener){
        this.doc = document;
        this.filePath = path;
        this.context = context;
        this.downloadListener = listener;
        // With a null document url stays "" and dataId stays null, and doInBackground returns -100
        // before either is used.
        keyGen = KeyGen.create(Static.DOWN_ACCESS_KEY, Static.DOWN_SECRET_KEY);
        okHttpClient = OKHttpUtil.getOkHttpClient(context);
        if(doc!=null){
            url = keyGen.privateDownloadUrl(doc.getData_src());
            dataId = doc.getId();
        }
        ALog.d(TAG,"dataid "+dataId+"  download url "+url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isStop = false;
        showDialog();
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Results are 0 for success, -2 when the server rejects the history request, -3 for any
        // failure or empty body in the file download, and -100 for no document.
        if (doc == null) {
            return -100;
        }
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doAddDownHis")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("dataId",dataId)
                .build();

        Request rdRequest = new Request.Builder().url(APIUtils.BASE_URL).post(requestBody).build();
        try {
            Response rdResponse = okHttpClient.newCall(rdRequest).execute();
            String jsonStr = rdResponse.body().string();
            ALog.json(jsonStr);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String recode = jsonObj.getString("recode");
            // Only "2000" continues to the download; an IO or JSON exception here is only logged,
            // and control also goes on to the download below.
            if (recode.equals("2000")) {

            } else {
                return -2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //获取文件流来保存数据
        Request request = new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).build();
        // The file request bypasses the HTTP cache, and only a 200 response is copied; any other
        // status is a failed download.
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                InputStream input = response.body().byteStream();
                File file = new File(filePath);
                // Parent directories and the file are created first, since FileOutputStream needs
                // the directory to exist.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                if (!file.exists())
                    file.createNewFile();
                // In ENCRYPT_MODE the CipherInputStream encrypts bytes as they are read from the
                // network, so only ciphertext reaches disk; DecryptFileTask later reverses this
                // with AESUtils.decryptFile.
                Cipher cipher = AESUtils.getCipher(Cipher.ENCRYPT_MODE);
                OutputStream output = new FileOutputStream(file);
                CipherInputStream cin = new CipherInputStream(input, cipher);
                byte[] cache = new byte[1024];
                double count = 0;
                // contentLength is -1 when the server sends no length; this first publish sets the
                // dialog maximum to that size and the progress to 0.
                long fileSize = response.body().contentLength();
                publishProgress(0, (int) fileSize);
                // Each pass copies up to 1024 bytes, e.g. a 3000-byte body publishes 1024, 2048
                // and 3000. A cancel ends the loop early with a partial file, which onPostExecute
                // deletes.
                while (!isStop) {
                    int nRead = cin.read(cache);
                    if (nRead == -1)
                        break;
                    output.write(cache, 0, nRead);
                    count += nRead;
                    publishProgress((int) count);
                    output.flush();
                }
                output.flush();
                output.close();
                input.close();
                // An unknown or zero length counts as failure even if bytes were written, as does
                // an empty body.
                if (fileSize <= 0 || count <= 0) {
                    return -3;
                }
            } else {
                return -3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    return 0;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        //isStop被用户取消
        String failedMesg;
        if (isStop) {
            ToastUtil.SnackerShow(context, "取消下载");
            deleteFaile();
        } else {
            if (result == 0) {
                // The points task runs only for a document whose status is "0"; downloads of an
                // already downloaded document skip it.
                if (doc.getDown_status().equals("0"))//未下载
                    new UpdateUserPointsTask(context).execute();
                if (downloadListener != null) {
                    downloadListener.onSuccess(doc);
                }
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                // The broadcast carries no extras; receivers learn only that some download
                // finished.
                intent.setAction("com.xmsjyl.kaoshibang.download");
                manager.sendBroadcast(intent);
            } else {
                if (result == -1) {
                    failedMesg = context.getString(R.string.httpError);
                    ToastUtil.SnackerShow(context, failedMesg);
                } else if (result == -2) {
                    failedMesg = context.getString(R.string.not_enough_gold);
                    ToastUtil.SnackerShow(context, failedMesg);
                } else {
                    failedMesg = context.getString(R.string.download_error);
                    ToastUtil.SnackerShow(context, failedMesg);
                }
                // The file is deleted before the listener is told, so onFailed never sees a
                // partial file on disk.
                deleteFaile();
                if (downloadListener != null) {
                    downloadListener.onFailed(failedMesg);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mDialog != null) {
            if (values.length == 1) {
                mDialog.setProgress(values[0]);
            } else if (values.length == 2) {
                mDialog.setProgress(values[0]);
                mDialog.setMax(values[1]);
            }
        }
    }

    private void showDialog() {
        mDialog = new CommonProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage("正在下载");
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ALog.d("download cancel");
                isStop = true;
            }
        });
        mDialog.show();
        // The maximum stays 0 until the first publish from the copy loop supplies the file size.
        mDialog.setMax(0);
        mDialog.setProgress(0);//进度
    }

    private void deleteFaile() {
        // Runs whether or not anything was written to filePath.
        FileUtils.deleteFile(filePath);
    }

    /**
     * Both callbacks run on the main thread; onSuccess receives the same DocumentItem given to the
     * constructor.
     */
    public interface DownloadListener{
        void onSuccess(DocumentItem documentItem);
        void onFailed(String mesg);
    }
}
