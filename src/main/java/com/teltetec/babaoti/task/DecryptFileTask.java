/*
 * Decrypts a locally stored document into the app cache and opens it in MuPDFActivity, first
 * making sure the native viewer library is present. The AsyncTask here is the one from
 * com.artifex.mupdfdemo, not Android's. doInBackground writes the plaintext copy and looks up the
 * matching DocumentRecord to recover a display file name from its remote URL, storing both in
 * fields that onPostExecute and openFile read on the UI thread. If libmupdf.so is missing from the
 * private libs directory, a dialog offers to fetch it with DownloadLibTask, whose success callback
 * opens the file and whose failure offers a retry.
 */
package com.teltetec.babaoti.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.helper.DBHelper;
import com.teltetec.babaoti.util.AESUtils;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.MyAlertDialog;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

public class DecryptFileTask extends AsyncTask<String,Void,String>{
    private static final String TAG = "DecryptFileTask";
    /**
     * Must be an Activity because openFile starts another activity and calls
     * overridePendingTransition on it.
     */
    private Activity mContext;
    private String path;
    private String relFileName;

    public DecryptFileTask(Activity context){
        mContext = context;
    }


    @Override
    protected String doInBackground(String... strings) {
        // Only the first argument is used; its last '/' segment is the file name, e.g.
        // "/data/docs/a1.pdf" gives "a1.pdf".
        String[] strArray = strings[0].split("/");
        int length = strArray.length;
        String fileName = strArray[length - 1];
        // This local shadows the field, which is assigned only further down.
        String path = mContext.getCacheDir().getAbsolutePath()+ "/" + fileName;//解密后的文件存放在应用缓存目录
        DbUtils db = DBHelper.getDbUtils();
        try {
            AESUtils.decryptFile(strings[0], path);
            // The LIKE pattern matches any record whose local_url contains the file name, and only
            // the first hit is used.
            List<DocumentRecord> list = db.findAll(Selector.from(DocumentRecord.class)
                    .where("local_url", "like", "%"+fileName+"%"));
            if(list!=null && list.size()>0){
                // Percent-decoding first makes the last segment readable, e.g. ".../a%20b.pdf"
                // yields "a b.pdf". With no matching record relFileName stays null and the viewer
                // gets a null filename extra.
                String relPath = URLDecoder.decode(list.get(0).getRemote_url(),"utf-8");
                //URLDecoder.decode()将编码后的链接解码
                ALog.d("relPath" + relPath);
                strArray = relPath.split("/");
                length = strArray.length;
                relFileName = strArray[length-1];
            }
            // The field is set only after decryption and the lookup both succeed. On any exception
            // it stays null and onPostExecute only says that the operation failed.
            this.path = path;
        } catch (Exception e) {
            e.printStackTrace();
            // Clears only the local variable; the field is still unset from before.
            path = null;
        }
        return path;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Reads the field rather than result; on every path both hold the same value.
        ALog.e(TAG,"path="+path);
        if(!StringUtils.isNullOrEmpty(path)){ //获得的路径不为空:解码成功
            ALog.e(TAG, "checkLibExist=" + checkLibExist());
            // Only checks that the file exists, not that it loads.
            if(checkLibExist()){ //查找到so库便返回true
                openFile();
            }else{ //未找到so支持库
                MyAlertDialog dialog = new MyAlertDialog(mContext,
                        "温馨提示","霸宝题需要下载支持库，这将消耗较多流量，请在WIFI下进行，是否继续？","是","否",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" starts the download; "No" just closes the dialog, leaving the
                        // decrypted copy in the cache unopened.
                        downloadLib();
                        dialog.dismiss();
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.opt_failed));
        }
    }

    private void downloadLib() {
        // Each failure shows a dialog whose "Yes" calls this method again with a new task, so
        // retries continue for as long as the user accepts.
        new DownloadLibTask(mContext, new DownloadLibTask.DownloadListener() {
            @Override
            public void onSuccess() {
                openFile();
            }

            @Override
            public void onFailed(String mesg) {
                MyAlertDialog dialog = new MyAlertDialog(mContext,
                        "提示","下载支持库失败，是否重新下载？","是","否",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadLib();
                                dialog.dismiss();

                            }
                        },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }).execute();
    }

    private boolean checkLibExist() {
        // getDir creates the private "libs" directory if it does not exist yet.
        File file = mContext.getDir("libs",Context.MODE_PRIVATE);
        String filePath =file.getAbsolutePath()+"/libmupdf.so";
        return FileUtils.checkFileExist(filePath);
    }

    /**
     * Depends on path and relFileName having been set by doInBackground; the key extra is Hawk's
     * key_word, empty when unset.
     */
    private void openFile() {
        Intent intent = new Intent(mContext, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri =Uri.parse(path);
        intent.putExtra("key",Hawk.get("key_word",""));
        intent.putExtra("filename",relFileName);
        intent.setData(uri);
        mContext.startActivity(intent);
        mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }
}
