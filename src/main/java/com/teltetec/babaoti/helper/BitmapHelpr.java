package com.teltetec.babaoti.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.entities.ImageCache;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 图片工具：创建 BitmapUtils（磁盘缓存在 FileUtils.getCacheBasePath()），按宽度读取本地图片，
 * 保存图片文件，以及带本地缓存（ImageCache 表 + getImageCacheBasePath() 目录）的网络图片下载。
 */
public class BitmapHelpr {

    /**
     * Every call gives a new BitmapUtils, so the placeholders each caller configures stay its own;
     * all of them share the same disk cache directory.
     */
    public static BitmapUtils getBitmapUtilsInstance(Context context) {
        return new BitmapUtils(context, FileUtils.getCacheBasePath());
    }

    public static BitmapUtils getBitmapUtils(Context context) {
        return getBitmapUtilsInstance(context);
    }

    /**
     * Decodes the file scaled to the given width; height 0 keeps the aspect ratio. Null when the
     * file cannot be decoded.
     */
    public static Bitmap getBitmapByWidth(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (height == 0) {
            height = bitmap.getHeight() * width / bitmap.getWidth();
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG file dir/name and returns its path, or null on failure.
     */
    public static String saveImageFile(String dir, String name, Bitmap bitmap) {
        try {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The local path of a cached copy of url, or null when there is none.
     */
    public static String getImageCacheUri(String url) {
        try {
            List<ImageCache> list = DBHelper.getDbUtils().findAll(
                    Selector.from(ImageCache.class).where("remote_url", "=", url));
            if (list != null) {
                for (ImageCache cache : list) {
                    if (new File(cache.getLocal_url()).exists()) {
                        return cache.getLocal_url();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the image from its cached copy, or downloads and caches it first. Blocking, so call
     * it off the main thread; null on failure.
     */
    public static Bitmap getNetworkImageWithCache(String url) {
        String local = getImageCacheUri(url);
        if (local == null) {
            try {
                Request request = new Request.Builder().url(url).build();
                Response response = OKHttpUtil.getOkHttpClient(MyApplication.getInstance())
                        .newCall(request).execute();
                if (!response.isSuccessful()) {
                    return null;
                }
                File file = new File(FileUtils.getImageCacheBasePath(), MD5Helper.encodeMD5(url));
                file.getParentFile().mkdirs();
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                ImageCache cache = new ImageCache();
                cache.setRemote_url(url);
                cache.setLocal_url(file.getAbsolutePath());
                DBHelper.getDbUtils().save(cache);
                local = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return BitmapFactory.decodeFile(local);
    }
}
