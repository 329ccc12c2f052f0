/*
 * Downloads a native library file into the app's private "libs" directory while a cancelable
 * progress dialog shows the bytes received. The background step first posts a form (user id, key
 * word, device ABI) to the API base URL and takes the first LibFile in the reply; that entry's so
 * path replaces the default url, and its MD5 is later compared with the written file. The isStop
 * flag is cleared in onPreExecute, set by the dialog's cancel listener and polled by the copy
 * loop. onPostExecute deletes the file when stopped or on a nonzero result, and otherwise reports
 * success to the listener. Result codes are 0 success, -1 non-200 status, -2 exception, -3 empty
 * body or unknown length, -4 no library info, and -5 MD5 mismatch.
 */
package com.teltetec.babaoti.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.LibFile;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.witget.CommonProgressDialog;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;

/**
 * 下载lib文件
 */
public class DownloadLibTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "DownloadLibTask";
    private Context context;
    private OkHttpClient okHttpClient;
    private String filePath;
    private DownloadListener downloadListener;
    private CommonProgressDialog mDialog;
    private String url;
    /**
     * Starts true and becomes false only in onPreExecute; the copy loop stops and onPostExecute
     * skips the listener once the dialog's cancel listener sets it back to true.
     */
    private boolean isStop = true;
    private String failedMesg = "";
    /**
     * Set at the start of doInBackground; checkMD5 reads its expected hash after the copy.
     */
    private LibFile libFile;

    public DownloadLibTask(Context context, DownloadListener downloadListener) {
        // Default address only; doInBackground replaces it with the server-supplied so path before
        // any download request is made.
        this.url = APIUtils.BASE_URL + "libs/armeabi-v7a/libmupdf.so";
        this.context = context;
        this.downloadListener = downloadListener;
        this.okHttpClient = OKHttpUtil.getOkHttpClient(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Must be cleared before doInBackground runs, or the copy loop never runs, currentSize
        // stays 0 and the result becomes -3.
        this.isStop = false;
        showDialog();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        libFile = getLibFile();
        // With no library entry from the server, the device ABI report is sent and -4 returned
        // without any download.
        if (libFile == null) {
            reportLibError();
            return -4;
        }
        url = libFile.getSo_path();
        File dir = context.getDir("libs", Context.MODE_PRIVATE);
        String fileName = "libmupdf.so";
        // noCache makes OkHttp fetch from the network instead of serving a cached copy of the
        // library.
        Request request = new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).build();
        // Stays -1 when the status is anything but 200, because no branch below assigns it then.
        int result = -1;
        try {
            Response response = this.okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                InputStream inputStream = response.body().byteStream();
                File soFile = new File(dir, fileName);
                if (!soFile.exists()) {
                    soFile.createNewFile();
                }
                // Assigned only after a 200 response, so deleteFaile gets the path only when a
                // file was opened here.
                filePath = soFile.getAbsolutePath();
                OutputStream outputStream = new FileOutputStream(soFile);
                byte[] caches = new byte[1024];
                int len = 0;
                double currentSize = 0;
                // OkHttp reports -1 when the length is unknown; the check after the loop turns
                // that into -3 even if bytes arrived.
                long fileSize = response.body().contentLength();
                // Two values make onProgressUpdate set both progress 0 and the dialog maximum to
                // the file size.
                publishProgress(0, (int) fileSize);
                // Ends on end of stream, or early when the dialog cancel sets isStop; a cancelled
                // copy still falls through to the checks below.
                while (!isStop) {
                    len = inputStream.read(caches);
                    if (len == -1) {
                        break;
                    }
                    outputStream.write(caches, 0, len);
                    currentSize += len;
                    // A single value updates only the progress, as the running byte total.
                    publishProgress((int) currentSize);
                    outputStream.flush();
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Example: a 500000-byte body with contentLength -1 gives -3; with length 500000
                // and bytes written, the MD5 check decides between 0 and -5.
                if (fileSize <= 0 || currentSize <= 0) {
                    result = -3;
                }else{
                    if(!checkMD5()){
                        result = -5;
                    }else{
                        result = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the request, file creation or copy maps to -2.
            result = -2;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // After a cancel the partial file is removed and the listener hears nothing.
        if (isStop) {
            deleteFaile();
        } else {
            // With a null listener, a failed result neither deletes the file nor reports anything.
            if (downloadListener != null) {
                if (result == 0) {
                    downloadListener.onSuccess();
                } else {
                    deleteFaile();
                    downloadListener.onFailed(failedMesg);
                }
            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mDialog != null) {
            // One value carries progress only; two carry progress and maximum, as published at the
            // start of the copy.
            if (values.length == 1) {
                mDialog.setProgress(values[0]);
            } else if (values.length == 2) {
                mDialog.setProgress(values[0]);
                mDialog.setMax(values[1]);
            }

        }
    }

    private void deleteFaile() {
        FileUtils.deleteFile(filePath);
    }

    private void showDialog() {
        // Cancelling this dialog is the only way the download stops early; the listener sets
        // isStop.
        mDialog = new CommonProgressDialog(context);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage("正在下载");
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ALog.d(TAG, "download cancel");
                // Read by the background thread in the copy loop.
                isStop = true;
            }
        });
        mDialog.show();
        // Keeps the bar empty until the background step publishes the real size.
        mDialog.setMax(0);
        mDialog.setProgress(0);
    }

    /**
     * 获取下载库的信息
     */
    private LibFile getLibFile() {
        // Logs the same ABI and CPU report that reportLibError sends.
        ALog.d(TAG, getReportMsg());
        // User id and key word come from Hawk storage, defaulting to empty strings; the device's
        // primary ABI picks the library variant.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "getAndroidSoList")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .add("soName", Build.CPU_ABI).build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(requestBody).build();
        try {
            Response response = this.okHttpClient.newCall(request).execute();
            String json = response.body().string();
            ALog.json(TAG, json);
            Type type = new TypeToken<ApiResponse<LibFile>>() {
            }.getType();
            ApiResponse<LibFile> apiResponse = new Gson().fromJson(json, type);
            // Null comes back unless the reply parsed, has a list, and carries recode "2000"; only
            // the first list entry is used.
            if (apiResponse == null || apiResponse.getRecontent() == null
                    || apiResponse.getRecontent().getRelist() == null
                    || !apiResponse.getRecode().equals("2000")) {
                return null;
            } else {
                if (apiResponse.getRecontent().getRelist().size() > 0) {
                    return apiResponse.getRecontent().getRelist().get(0);
                } else {
                    return null;
                }
            }
        } catch (IOException | JsonParseException e) {
            // Network or JSON errors fall through to null, which doInBackground turns into -4.
            e.printStackTrace();
        }
        return null;
    }

    private void reportLibError() {
        // Sends the ABI report to the analytics error log so failed lookups can be tied to device
        // architectures.
        MobclickAgent.reportError(context, getReportMsg());
    }

    private boolean checkMD5(){
        boolean result = false;
        try{
            // Both hashes are lowercased so hex case does not matter; any exception, such as a
            // missing expected hash, leaves the result false and gives -5.
            String fileMD5 = MD5Helper.getMD5(new File(filePath)).toLowerCase();
            String remoteMD5 = libFile.getSo_md5().toLowerCase();
            ALog.d("fileMD5:"+fileMD5 + "  remoteMD5:" + remoteMD5);
            result = fileMD5.equals(remoteMD5);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 错误信息获取
     */
    private String getReportMsg() {
        String msg = "";
        // The SUPPORTED_ABIS fields exist only from API 21, so older devices report CPU_ABI and
        // CPU_ABI2 alone.
        if (Build.VERSION.SDK_INT >= 21) {
            msg += "SUPPORTED_ABIS:" + printAbi(Build.SUPPORTED_ABIS) + "\r\n";
            msg += "SUPPORTED_32_BIT_ABIS:" + printAbi(Build.SUPPORTED_32_BIT_ABIS) + "\r\n";
            msg += "SUPPORTED_64_BIT_ABIS:" + printAbi(Build.SUPPORTED_64_BIT_ABIS) + "\r\n";
        }
        msg += "CPU_ABI:" + Build.CPU_ABI + "\r\n";
        msg += "CPU_ABI2:" + Build.CPU_ABI2 + "\r\n";
        msg += "getCpuString:" + getCpuString() + "\r\n";
        return msg;
    }

    private String printAbi(String[] abis) {
        String abi = "";
        for (int i = 0; i < abis.length; i++) {
            // Example: {"arm64-v8a", "armeabi-v7a"} gives "[0]=>arm64-v8a  [1]=>armeabi-v7a  ".
            abi += String.format("[%d]=>%s  ", i, abis[i]);
        }
        return abi;
    }

    /**
     * 获取CPU信息
     */
    public static String getCpuString() {
        String strInfo = "";
        try {
            // Reads at most the first 1024 bytes of /proc/cpuinfo; anything after that is not
            // reported.
            byte[] b = new byte[1024];
            RandomAccessFile ra = new RandomAccessFile("/proc/cpuinfo", "r");
            ra.read(b);
            strInfo = new String(b);
            // A short read leaves zero bytes in the buffer; cutting at the first NUL drops them,
            // so 700 bytes read yields a 700-char string.
            int index = strInfo.indexOf(0);
            if (index != -1) {
                strInfo = strInfo.substring(0, index);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strInfo;
    }


    /**
     * Called on the UI thread from onPostExecute; onFailed receives failedMesg.
     */
    public interface DownloadListener {
        public void onSuccess();

        public void onFailed(String message);
    }

}
