/*
 * Image loader handed to the community SDK, which calls displayImage for each picture. Each call
 * is delegated to the app's BitmapHelpr loader with a CustomBitmapLoadCallBack.
 */
package com.teltetec.babaoti.util;

import android.content.Context;
import android.widget.ImageView;

import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.umeng.comm.core.sdkmanager.ImageLoaderManager;

/**
 * 交给友盟社区使用的图片加载器，用应用自己的 BitmapUtils 显示图片。
 */
public class UMImageLoaderImpl implements ImageLoaderManager.ImageLoader {
    private Context mContext;

    public UMImageLoaderImpl(Context context) {
        mContext = context;
    }

    @Override
    public void displayImage(String url, ImageView imageView) {
        // Gets the loader for the context kept at construction each time and loads the url
        // straight into imageView.
        BitmapHelpr.getBitmapUtils(mContext).display(imageView, url, new CustomBitmapLoadCallBack(false));
    }
}
