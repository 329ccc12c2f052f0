/*
 * Runs the in-app update flow with two dialogs. checkUpdateInfo stores the download URL and force
 * flag and shows a notice dialog; choosing update swaps it for a progress dialog and starts a
 * background thread that streams the package to a fixed file on external storage. The thread posts
 * progress and completion messages to a Handler bound to the thread that built this object, so it
 * must be created on a thread with a Looper, normally the main thread. On completion the
 * downloaded package is checked to be signed like the installed app before the installer opens and
 * the process exits.
 */
package com.teltetec.babaoti.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.util.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 *  软件版本更新
 *
 */
public class VersionUpdate implements View.OnClickListener {
    /**
     * Message codes for the handler: a progress refresh and an install request.
     */
    private static final int UPDARE_TOKEN = 0x29;
    private static final int INSTALL_TOKEN = 0x31;
    private static final String FILE_SEPARATOR = "/";
    /**
     * Resolved once when the class loads, so every download goes to the same directory and file
     * name and overwrites any earlier download.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + FILE_SEPARATOR + "version_update"+ FILE_SEPARATOR;
    private static final String PACKAGE_NAME = "kaoshitong.apk";
    private static final String FILE_NAME = FILE_PATH + PACKAGE_NAME;
    private Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView curProgresstext;
    private Button progress_cancel_btn;
    private Button version_update_later;
    private Button version_update_now;
    /**
     * Written by the download thread and read on the handler's thread when the progress message
     * arrives.
     */
    private int curProgress;
    private String packageServerUrl = "";
    /**
     * Set by the cancel button and checked by the download loop before each write, so the thread
     * stops at the next chunk.
     */
    private boolean isCancel;
    private boolean isFinish = false;
    private boolean mIsForce;
    /**
     * When true, the later button exits the process instead of just closing the notice; set only
     * by the constructor.
     */
    private boolean mIsUpeate;


    public VersionUpdate(Context context,boolean isupdate) {
        this.context = context;
        this.mIsUpeate=isupdate;
    }
    
    /**
     * Reports whether the handler has processed the install message.
     */
    public boolean DownLoadfinish(){
    	return isFinish;
    }
    
    /**
     * An empty downUrl still shows the dialog, but the download thread then does nothing.
     */
    public void checkUpdateInfo(String downUrl,boolean isForce) {
        packageServerUrl = downUrl;
        mIsForce = isForce;
        showNoticeDialog();
    }

    private void showNoticeDialog() {
    	
        View view = LayoutInflater.from(context).inflate(R.layout.version_update_dialog, null);
        version_update_later = (Button) view.findViewById(R.id.version_update_later);
        version_update_now = (Button) view.findViewById(R.id.version_update_now);
        version_update_later.setOnClickListener(this);
        version_update_now.setOnClickListener(this);
        version_update_later.setText("以后再说");
        
        // A forced update offers no later: that button leaves the app (onClick).
        if (mIsForce) {
            version_update_later.setText("退出");
        }else{
        	version_update_later.setText("以后再说");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or a touch outside cannot close it; only its buttons do.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
        // Called after show(), replacing the whole dialog window content with the custom layout.
        dialog.setContentView(view);
    }

    @SuppressLint("WrongViewCast")
	private void showDownloadDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.version_update_progressbar, null);
        progressBar = (ProgressBar) view.findViewById(R.id.version_progressBar);
        curProgresstext = (TextView) view.findViewById(R.id.version_textview);
        progress_cancel_btn = (Button) view.findViewById(R.id.version_download_cancel_btn);
        progress_cancel_btn.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
        dialog.setContentView(view);
        // The download starts as soon as the progress dialog is visible; the dialog field now
        // refers to this dialog, which both the thread and the cancel button dismiss.
        downloadApp();
    }

    private void downloadApp() {
        new Thread(new Runnable() {
            public void run() {
                if (packageServerUrl.length() != 0) {
                    InputStream in = null;
                    FileOutputStream out = null;
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(packageServerUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Is -1 when the server sends no length; that case is handled after the
                        // loop.
                        long allcount = conn.getContentLength();
                        in = conn.getInputStream();
                        File filePath = new File(FILE_PATH);
                        if (!filePath.exists()) {
                            // mkdir creates only the last directory, so it relies on the external
                            // storage root already existing.
                            filePath.mkdir();
                        }
                        out = new FileOutputStream(new File(FILE_NAME));
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        long curcount = 0;
                        // Reads up to 1024 bytes per pass and writes exactly the count returned.
                        while ((len = in.read(buffer)) != -1) {
                            if (isCancel) {
                                break;
                            }
                            out.write(buffer, 0, len);
                            curcount += len;
                            // For example, 512000 of 1024000 bytes gives 0.5 * 100 = 50.
                            curProgress = (int) (((float) curcount / allcount) * 100);
                            // A message is sent after every chunk; the handler shows whatever
                            // curProgress holds when it runs.
                            handler.sendEmptyMessage(UPDARE_TOKEN);
                            // Stops as soon as the declared length is reached, without waiting for
                            // end of stream, and asks the handler to install.
                            if (allcount > 0 && curcount >= allcount) {
                            	dialog.dismiss();
                                handler.sendEmptyMessage(INSTALL_TOKEN);
                                break;
                            }
                        }
                        out.flush();
                        // With no content length the whole stream has been read when the loop ends.
                        if (allcount <= 0 && !isCancel) {
                            dialog.dismiss();
                            handler.sendEmptyMessage(INSTALL_TOKEN);
                        }
                    } catch (Exception e) {
                        // Any failure just ends the thread without an install message.
                        e.printStackTrace();
                    } finally {
                        // The file, stream and connection are closed on every path, including
                        // cancel and failure.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    private void installApp() {
        File appFile = new File(FILE_NAME);
        // Nothing happens if the file is gone or its signing certificates differ from the
        // installed app's.
        if (!appFile.exists() || !hasSameSignature(appFile)) {
            return;
        }
        // 跳转到新版本安装页面.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + appFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);
        // The process ends right after starting the installer, so the line after installApp in the
        // handler runs only when installApp returned early.
        System.exit(0);// 结束当前程序
    }

    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A package that cannot be parsed or carries no signatures is rejected.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so order and duplicates in the arrays do not matter, but both must
            // hold the same certificates: {A} against {A, B} fails.
            Set<Signature> installed = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
            Set<Signature> archive = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            return installed.equals(archive);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Created with the no-argument constructor, it handles messages on the looper of the thread
     * that constructs VersionUpdate, which is why it can touch the dialog views.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INSTALL_TOKEN:
                    installApp();
                    isFinish = true;
                    break;
                case UPDARE_TOKEN:
                    progressBar.setProgress(curProgress);
                    curProgresstext.setText(context.getResources().getString(R.string.app_loading_speed) + curProgress
                            + "%");
                    break;
            }
        }
    };
    
    
    
    public void onClick(View v) {

        // Cancel stops the loop through isCancel, clears the login time in preferences and ends
        // the process.
        if (v == progress_cancel_btn) {
            dialog.dismiss();
            isCancel = true;
            PreferencesUtil.getInstance().setLoginTime("");
            System.exit(0);
        }
        
        // Later only closes the notice unless the constructor flag was true, in which case it also
        // clears the login time and exits.
        if (v == version_update_later) {
            dialog.dismiss();
            if(mIsUpeate){
            PreferencesUtil.getInstance().setLoginTime("");
            System.exit(0);
            }
        }
        

        // Now replaces the notice with the progress dialog, which starts the download.
        if (v == version_update_now) {
            dialog.dismiss();
            showDownloadDialog();
        }
    }
}
