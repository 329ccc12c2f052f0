package com.teltetec.babaoti.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.socialize.ShareChooser;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享工具：把文字或图片交给分享 SDK 分享到指定平台（微信好友、朋友圈）。
 */
public class ShareUtil {
    private Context mContext;

    public ShareUtil(Context context) {
        mContext = context;
    }

    /**
     * Sets up the share platforms at start-up; the share SDK stand-in needs no keys, so there is
     * nothing to do.
     */
    public void initPlatforms() {
    }

    public void share(String text, SHARE_MEDIA platform) {
        ShareChooser.share(mContext, platform, text, null);
    }

    /** A null bitmap (the download failed) shares nothing. */
    public void share(Bitmap bitmap, SHARE_MEDIA platform) {
        if (bitmap != null) {
            ShareChooser.share(mContext, platform, null, bitmap);
        }
    }
}
