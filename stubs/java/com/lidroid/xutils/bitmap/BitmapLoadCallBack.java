package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Stand-in for xUtils 2's bitmap load callback, written for this project: told on the main thread
 * how a BitmapUtils.display call ended; it puts the result into the view itself.
 */
public interface BitmapLoadCallBack {
    void onLoadCompleted(ImageView container, String uri, Bitmap bitmap);

    /** failedDrawable is the configured failure image, or null when none is configured. */
    void onLoadFailed(ImageView container, String uri, Drawable failedDrawable);
}
