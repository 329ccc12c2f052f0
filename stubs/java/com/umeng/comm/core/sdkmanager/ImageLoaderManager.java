package com.umeng.comm.core.sdkmanager;

import android.widget.ImageView;

/**
 * Plain stand-in for the umeng community SDK's image loader registry, written for this project (not served): it
 * only keeps the loader the app hands it.
 */
public class ImageLoaderManager {
    /** What the app's loader implements: show the image at url in the view. */
    public interface ImageLoader {
        void displayImage(String url, ImageView imageView);
    }

    private static final ImageLoaderManager INSTANCE = new ImageLoaderManager();
    private ImageLoader loader;

    public static ImageLoaderManager getInstance() {
        return INSTANCE;
    }

    public void addAndUse(ImageLoader imageLoader) {
        loader = imageLoader;
    }
}
