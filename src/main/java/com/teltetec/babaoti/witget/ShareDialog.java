/*
 * Shares a text to WeChat friends or to WeChat Moments through ShareUtil. When UrlUtils.checkUrl
 * returns a non-empty string, a ShareBitmapTask fetches that image in the background behind a
 * loading dialog and shares the bitmap. Otherwise the text itself is shared. The dialog dismisses
 * right after starting either path, so the task outlives it.
 */
package com.teltetec.babaoti.witget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.artifex.mupdfdemo.AsyncTask;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.util.ShareUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.UrlUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享内容的对话框，选择微信朋友圈分享或微信好友分享
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private String content;
    /**
     * One ShareUtil per dialog; the background task uses it after the dialog is dismissed.
     */
    private ShareUtil shareUtil;

    public ShareDialog(Context context, String cont) {
        super(context, R.style.photo_seltct_dialog);
        setContentView(R.layout.view_share_layout);
        mContext = context;
        content = cont;
        shareUtil =new ShareUtil(mContext);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_share_to_wechart).setOnClickListener(this);
        findViewById(R.id.tv_share_to_circle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_share_to_wechart:
                // A non-empty result is used as the image address to fetch; a null or empty one
                // falls back to sharing the raw content.
                String url = UrlUtils.checkUrl(content);
                if(!StringUtils.isNullOrEmpty(url)){
                    ShareBitmapTask shareBitmapTask = new ShareBitmapTask(SHARE_MEDIA.WEIXIN);
                    shareBitmapTask.execute(url);
                }else {
                    shareUtil.share(content, SHARE_MEDIA.WEIXIN);
                }
                // Dismissing does not stop a running task; its loading dialog is a separate
                // window.
                dismiss();
                break;
            case R.id.tv_share_to_circle:
                String url2 = UrlUtils.checkUrl(content);
                if(!StringUtils.isNullOrEmpty(url2)){
                    ShareBitmapTask shareBitmapTask = new ShareBitmapTask(SHARE_MEDIA.WEIXIN_CIRCLE);
                    shareBitmapTask.execute(url2);
                }else {
                    shareUtil.share(content, SHARE_MEDIA.WEIXIN_CIRCLE);
                }

                dismiss();
                break;
            default:
        }
    }

    /**
     * 在后台获取网络图片并分享
     */
    class ShareBitmapTask extends AsyncTask<String, Void, Bitmap>{
        private SHARE_MEDIA platform;
        private ProgressDialog progressDialog;
        ShareBitmapTask(SHARE_MEDIA p){
            platform = p;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter is read.
            return BitmapHelpr.getNetworkImageWithCache(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created before the download starts and closed in onPostExecute.
            progressDialog = DialogUtil.createLoadingDialog(mContext, mContext.getString(R.string.waitting) );
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Shares whatever bitmap the helper returned, then closes the loading dialog.
            shareUtil.share(bitmap, platform);
            progressDialog.dismiss();
        }
    }
}
