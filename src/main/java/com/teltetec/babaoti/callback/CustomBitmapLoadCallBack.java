/*
 * Receives xUtils BitmapUtils results for an ImageView. On success it sets the bitmap, wrapped in
 * a circular RoundedBitmapDrawable when circle is true, and then notifies the optional Listener.
 * On failure it shows the supplied failure drawable.
 */
package com.teltetec.babaoti.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapLoadCallBack;

/**
 * BitmapUtils 的加载回调：把图片放进 ImageView，头像（circle 为 true）裁成圆形；
 * 加载完成后通知 Listener（如有）。
 */
public class CustomBitmapLoadCallBack implements BitmapLoadCallBack {

    public interface Listener {
        void onLoadCompleted();
    }

    private boolean circle;
    private Listener listener;

    /**
     * @param circle true for avatars and logos, shown cropped to a circle
     */
    public CustomBitmapLoadCallBack(boolean circle) {
        this.circle = circle;
    }

    /**
     * The listener may be set after construction; a null listener is skipped.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap) {
        if (circle) {
            // The drawable is created with the view's resources so that it takes their display
            // density.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(container.getResources(), bitmap);
            drawable.setCircular(true);
            container.setImageDrawable(drawable);
        } else {
            container.setImageBitmap(bitmap);
        }
        if (listener != null) {
            // Only a successful load notifies the listener; onLoadFailed never calls it.
            listener.onLoadCompleted();
        }
    }

    @Override
    public void onLoadFailed(ImageView container, String uri, Drawable failedDrawable) {
        // When no failure drawable is supplied, the view keeps whatever image it already had.
        if (failedDrawable != null) {
            container.setImageDrawable(failedDrawable);
        }
    }
}
