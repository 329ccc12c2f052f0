/*
 * Decodes each display request anew on a pool of three threads and posts the result to the main
 * thread. Unlike xUtils, which also keeps decoded bitmaps in a memory cache, it holds none, so
 * showing the same URI again reads the file or the disk cache again.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapLoadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for xUtils 2's BitmapUtils, written for this project: loads an http(s) URL or a file
 * path into an ImageView off the main thread, showing the configured loading image meanwhile and
 * the failure image when it fails. A view reused for another URI meanwhile keeps only the last.
 * Downloaded images are kept in "bitmap" under the disk cache directory given, and read from there
 * the next time.
 */
public class BitmapUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /** The URI each view was last asked to show; read and written on the main thread only. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();

    private final Context context;
    private final File cacheDir;
    private int loadingImage;
    private int failedImage;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public BitmapUtils(Context context, String diskCachePath) {
        this.context = context.getApplicationContext();
        this.cacheDir = new File(diskCachePath, "bitmap");
    }

    public void configDefaultLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void configDefaultLoadFailedImage(int resId) {
        failedImage = resId;
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void display(final ImageView container, final String uri, final BitmapLoadCallBack callBack) {
        final int failed = failedImage;
        final Bitmap.Config config = bitmapConfig;
        PENDING.put(container, uri);
        if (loadingImage != 0) {
            container.setImageResource(loadingImage);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, config, cacheDir);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri != PENDING.get(container)) {
                            return;
                        }
                        PENDING.remove(container);
                        if (bitmap != null) {
                            if (callBack != null) {
                                callBack.onLoadCompleted(container, uri, bitmap);
                            } else {
                                container.setImageBitmap(bitmap);
                            }
                        } else {
                            Drawable d = failed == 0 ? null : context.getResources().getDrawable(failed);
                            if (callBack != null) {
                                callBack.onLoadFailed(container, uri, d);
                            } else if (d != null) {
                                container.setImageDrawable(d);
                            }
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri, Bitmap.Config config, File cacheDir) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return BitmapFactory.decodeFile(uri.startsWith("file://") ? uri.substring(7) : uri, opts);
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            File file = new File(cacheDir, name.toString());
            if (!file.exists()) {
                conn = (HttpURLConnection) new URL(uri).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                cacheDir.mkdirs();
                File tmp = new File(cacheDir, name + ".tmp");
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                tmp.renameTo(file);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
